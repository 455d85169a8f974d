/*
 * Feeds a RecyclerView of contact rows, where each row's type picks the layout: 0 for a section
 * header, 4 for a loading row showing how many contacts are loaded, and 1 to 3 for a contact row,
 * all three sharing one layout. Binding a contact marks it as added when a folder named after its
 * number exists under ok/ on external storage. Added contacts are dimmed, and registered ones are
 * labelled in green. animateTo turns the adapter's own copy of the list into a new list through
 * removeItem, addItem and moveItem, each of which notifies the view so the changes animate instead
 * of redrawing everything.
 */
package com.syretro.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syretro.R;
import com.syretro.beans.ContactRow;
import com.syretro.helpers.PhoneNumberHelper;
import com.syretro.manager.ContactManager;
import com.syretro.ui.custom.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.MyViewHolder> {
    List<ContactRow> contactList;
    public static boolean LOG_ON = true;
    public Context ctx;


    /**
     * Fills only the fields its row type has: headers get name and thisView, the loading row gets
     * only name, and contact rows get all of them. The other fields stay null, and
     * onBindViewHolder touches only the fields for the same type.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, phoneNumber;
        public CircleImageView profilePic;
        public FrameLayout profilePicFrame;
        public FrameLayout addIcon;
        public ImageView inviteImage;
        public View thisView;

        public MyViewHolder(View view, int viewType) {
            super(view);
            if (viewType == 0) {
                // section header
                name = (TextView) view.findViewById(R.id.name_header);
                thisView = view;
            } else if (viewType == 4) {
                // loading row
                name = (TextView) view.findViewById(R.id.name_header);
            } else {
                name = (TextView) view.findViewById(R.id.name);
                phoneNumber = (TextView) view.findViewById(R.id.phoneNo);
                profilePic = (CircleImageView) view.findViewById(R.id.profile_pic);
                profilePicFrame = (FrameLayout) view.findViewById(R.id.profile_pic_frame);
                inviteImage = (ImageView) view.findViewById(R.id.invite_image_button);
                addIcon = (FrameLayout) view.findViewById(R.id.add_icon);
                thisView = view;
            }
        }
    }

    public ContactAdapter(List<ContactRow> contactList, Context ctx) {
        // Copies the list, so the edits made by animateTo and the item methods never change the
        // caller's list.
        this.contactList = new ArrayList<>(contactList);
        this.ctx = ctx;
    }

    @Override
    public int getItemViewType(int position) {

        // Must return 0 to 4, the only types onCreateViewHolder inflates a layout for.
        return contactList.get(position).getRowType();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        switch (viewType) {
            case 0:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.contact_list_section_header_row, parent, false);
                break;
            case 1:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.contact_list_row_test, parent, false);
                break;
            case 2:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.contact_list_row_test, parent, false);
                break;
            case 3:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.contact_list_row_test, parent, false);
                break;
            case 4:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.contact_list_loading, parent, false);
                break;
        }

        // Types 1, 2 and 3 inflate the same layout, so rows of those types look alike until bound.
        return new MyViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final ContactRow contact = contactList.get(position);
        int viewType = contact.getRowType();

        if (viewType == 0) {
            holder.name.setText(contact.getName());
            holder.thisView.setBackgroundColor(ctx.getResources().getColor(R.color.White));
        } else if (viewType == 4) {
            // The count is read at bind time, so the text changes only when this row is rebound or
            // notified.
            holder.name.setText(ContactManager.getInstance().getLoadingCounter() + " contacts loaded");
        } else {
            holder.name.setText(contact.getName());
            boolean addedToChat = false;
            String fromNumber = PhoneNumberHelper.getOnlyNumber(contact.getPhoneNo());

            // a chat folder for this number means the contact was already added
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/" + fromNumber + "/");
            if (file.exists()) {
                // A plain file at that path is replaced by an empty directory of the same name,
                // and the contact still counts as added.
                if (!file.isDirectory()) {
                    file.delete();
                    file.mkdir();
                }
                addedToChat = true;
            }
            if (contact.getProfilePicUri() != null) {
                holder.profilePic.setImageURI(contact.getProfilePicUri());
            }
            // Falls back to the placeholder when there is no URI, or when loading the URI left the
            // view without a drawable.
            if (contact.getProfilePicUri() == null || (holder.profilePic.getDrawable() == null)) {
                holder.profilePic.setImageResource(R.drawable.dummy);
            }
            // Holders are reused across rows, so both branches set every alpha and color; leaving
            // one out would carry a dimmed look over to a contact that was not added.
            if (addedToChat) {
                holder.inviteImage.setImageResource(R.drawable.invited_button);
                holder.inviteImage.setAlpha(0.5f);
                holder.name.setAlpha(0.5f);
                holder.phoneNumber.setAlpha(0.5f);
                holder.name.setTextColor(Color.parseColor("#999999"));
                holder.phoneNumber.setTextColor(Color.parseColor("#555555"));
                holder.profilePic.setAlpha(0.5f);
            } else {
                holder.inviteImage.setImageResource(R.drawable.invite_button);
                holder.inviteImage.setAlpha(1f);
                holder.name.setAlpha(1f);
                holder.phoneNumber.setAlpha(1f);
                holder.name.setTextColor(Color.parseColor("#555555"));
                holder.phoneNumber.setTextColor(Color.parseColor("#999999"));
                holder.profilePic.setAlpha(1f);
            }
            // Comes after the color block so that the green for registered contacts overrides the
            // grey set above.
            if (contact.isRegisteredOnOK()) {
                holder.phoneNumber.setText("Active on OK");
                holder.phoneNumber.setTextColor(Color.parseColor("#41CC34"));
            } else {
                holder.phoneNumber.setText(contact.getPhoneNoAsInPhonebook());
            }
            holder.addIcon.setVisibility(View.VISIBLE);
            holder.thisView.setBackgroundColor(ctx.getResources().getColor(R.color.White));
        }
    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }

    public ContactRow removeItem(int position) {
        final ContactRow contact = contactList.remove(position);
        notifyItemRemoved(position);
        return contact;
    }

    public void addItem(int position, ContactRow contact) {
        contactList.add(position, contact);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final ContactRow model = contactList.remove(fromPosition);
        contactList.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void animateTo(List<ContactRow> models) {
        // The order matters. After removals, the list holds only items that are in models, in
        // their old order, so inserting the missing ones by ascending index puts each at its
        // target. Example: [A, C] to [B, A, C] removes nothing, then adds B at 0 to give [B, A,
        // C], and no move is needed.
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<ContactRow> newModels) {
        // Walks backward so that a removal at i does not shift the items not yet visited.
        // Membership is decided by ContactRow equals.
        for (int i = contactList.size() - 1; i >= 0; i--) {
            final ContactRow model = contactList.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<ContactRow> newModels) {
        // Each missing item is inserted at its index in models; items already present stay where
        // they are until the move pass.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final ContactRow model = newModels.get(i);
            if (!contactList.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<ContactRow> newModels) {
        // Walks from the end and finds each item with indexOf, which returns the first equal item
        // or -1 when the item is absent; absent items are skipped.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final ContactRow model = newModels.get(toPosition);
            final int fromPosition = contactList.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }
}

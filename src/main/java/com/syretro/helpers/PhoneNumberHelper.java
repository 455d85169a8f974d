package com.syretro.helpers;

import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumberHelper {
    public static String TAG = "PhoneNumberHelper";
    public static boolean LOG_ON = true;

    /**
     * Keeps ASCII digits 0-9 only, e.g. "+91 98-76" gives "919876". Input with no digits gives "".
     */
    public static String getOnlyNumber(String str) {
        String digits = "1234567890";
        String cleanPhoneNo = "";
        for (int i = 0; i < str.length(); i++) {
            if(digits.contains(""+str.charAt(i))) {
                cleanPhoneNo+=str.charAt(i);
            }
        }
        return cleanPhoneNo;
    }

    /**
     * Returns true if the phone number starts with alphabets.
     */
    public static boolean startsWithAlpha(String str) {
        // Throws StringIndexOutOfBoundsException on an empty string.
        char firstChar = str.charAt(0);
        if(Character.isLetter(firstChar)){
            return true;
        } else {
            return false;
        }
    }

    //given contact , get standard contact
    public static String parseContact(String contact , String crntCntyCode) {
        if (LOG_ON) Log.d(TAG, "contact = "+contact);
        crntCntyCode = getOnlyNumber(crntCntyCode);
        Phonenumber.PhoneNumber phoneNumber = null;
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String finalNumber = null;
        // A country code with no digits makes parseInt throw here, outside the try block below.
        String isoCode = phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(crntCntyCode));
        boolean isValid = false;
        PhoneNumberUtil.PhoneNumberType isMobile = null;
        try {
            // The contact, reduced to digits only, is parsed against the region of the current
            // country code. A leading plus is kept, so a number in international form keeps its
            // own country code.
            phoneNumber = phoneNumberUtil.parse((contact.trim().startsWith("+") ? "+" : "") + getOnlyNumber(contact), isoCode);
            isValid = phoneNumberUtil.isValidNumber(phoneNumber);
            isMobile = phoneNumberUtil.getNumberType(phoneNumber);
        } catch (NumberParseException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null unless the number is valid and of a mobile type. Otherwise it returns the
        // INTERNATIONAL format.
        if(isValid &&(PhoneNumberUtil.PhoneNumberType.MOBILE == isMobile || PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE == isMobile)){
            finalNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        }
        if (LOG_ON) Log.d(TAG, "finalNumber = "+finalNumber);
        return finalNumber;
    }

    /**
     * This method expects a phone no in the international format
     * This method returns the local phone no without the country code.
     * @param phoneNo: phone no with country code.
     */
    public static String getPhoneWithoutCountryCode(String phoneNo, String countryCode) {
        String onlyNumber = getOnlyNumber(phoneNo);
        String onlyCountryCode = getOnlyNumber(countryCode);
        // Drops as many leading digits as the country code has, without checking that they match.
        // Example: "+91 98765 43210" with "+91" gives "9876543210". Throws if the number is
        // shorter than the code.
        onlyNumber = onlyNumber.substring(onlyCountryCode.length(),onlyNumber.length());
        return onlyNumber;
    }
}

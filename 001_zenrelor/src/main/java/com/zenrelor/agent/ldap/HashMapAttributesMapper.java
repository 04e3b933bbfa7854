package com.zenrelor.agent.ldap;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.springframework.ldap.core.AttributesMapper;

/**
 * Maps the attributes from {@link javax.naming.directory.Attributes} to a hash map
 */
public class HashMapAttributesMapper implements AttributesMapper<Map<String, Object>> {

    @Override
    public Map<String, Object> mapFromAttributes(Attributes attributes) throws NamingException {
        // LinkedHashMap keeps attributes in the order the directory returned them.
        Map<String, Object> entry = new LinkedHashMap<>();
        NamingEnumeration<? extends Attribute> values = attributes.getAll();

        while (values.hasMore()) {
            Attribute vTop = values.next();
            //Dealing with multivalue fields here
            if (vTop.size() > 1) {
                // A HashSet drops duplicate values and loses their order.
                Collection<Object> childAttributesMap = new HashSet<Object>();
                NamingEnumeration<?> childValues = vTop.getAll();
                while (childValues.hasMore()) {
                    Object vChild = childValues.next();
                    childAttributesMap.add(vChild);
                }
                // Multivalue attributes are stored as a set of their values
                entry.put(vTop.getID(), childAttributesMap);
            }else{
                // LDAP attribute names are case-insensitive. The cast throws ClassCastException
                // unless the value arrives as byte[].
                if(vTop.getID().equalsIgnoreCase("objectguid")){
                    entry.put(vTop.getID(), convertGUID((byte[]) vTop.get()));
                }else if(vTop.getID().equalsIgnoreCase("objectsid")){
                    entry.put(vTop.getID(), convertSidToStringSid((byte[]) vTop.get()));
                }else if(vTop.size() > 0){
                    //Single value field will end up here
                    entry.put(vTop.getID(), vTop.get());
                }else{
                    // Attribute without any values
                    entry.put(vTop.getID(), null);
                }
            }
        }
        return entry;
    }

    public static String convertGUID(byte[] objectGUID) {
        // Example: bytes 00 01 02 … 0F give {03020100-0504-0706-0809-0a0b0c0d0e0f}.
        return "{" + convertToDashedString(objectGUID) + "}";
    }

    /**
     * The binary SID is structured as follows: <br/>
     *
     * byte[0] - Revision Level<br/>
     * byte[1] - Count of sub-authorities<br/>
     * byte[2-7] - 48 bit authority (big-endian)<br/>
     * and then count x 32 bit sub authorities (little-endian)<br/>
     *
     * The String value is: S-Revision-Authority-SubAuthority[n]...<br/>
     */
    public static String convertSidToStringSid(byte[] sid) {
        // Verify that the first byte (the version) is 1, throw IllegalArgumentException if not.
        if(sid[0] != 1){
            // Because only revision 1 passes this check, the "S-1-" prefix below can be
            // hard-coded.
            throw new IllegalArgumentException("SID revision must be 1");
        }
        // the next byte is the number of Sub Authority Counts
        int subAuthorityCount = sid[1] & 0xFF;

        // Next 6 bytes contains the authority (in big-endian order)
        long identifierAuthority = 0;
        // for each item of the array
        for(int i=0, offset=2, size=6; i < size; i++){
            // shift the new value by 8*position(0-5) and add it to the output.
            // the positon (0-5) is 6-position (5-0)
            identifierAuthority |= ((long) (sid[offset+i] & 0xFF)) << (8 * (size-1-i));
        }

        /*
         * If it's less than Math.pow(2, 32)
         */
        StringBuilder stringSidBuilder = new StringBuilder("S-1-");
        // Example: bytes 01 01 00 00 00 00 00 05 20 00 00 00 give authority 5 and one
        // sub-authority 0x20, producing "S-1-5-32".
        if (identifierAuthority < 0x100000000L) {
            stringSidBuilder.append(identifierAuthority);
        }else{
            /*
             * If it's greater than or equal to 2^32, represent
             * it as a hexidecimal string with a '0x' prefix
             */
            stringSidBuilder.append("0x").append(Long.toHexString(identifierAuthority).toUpperCase());
        }

        //Now the the Sub Authorities.  Each of these are 32 bit unsigned values
        //in little-endian order
        //start at offset = 8, size = 4
        for(int i=0, offset=8, size=4;i < subAuthorityCount; i++, offset +=size){
            // A long keeps unsigned 32-bit values above 2^31 positive. The array must hold 8 + 4 ×
            // count bytes, or indexing throws.
            long subAuthority = 0;
            for(int j=0;j < size; j++){
                // essentially the same process as the Identifier Authority
                subAuthority |= (long)(sid[offset+j] & 0xFF) << (8 * j);
            }
            //Append it to the String
            stringSidBuilder.append("-").append(subAuthority);
        }
        return stringSidBuilder.toString();
    }


    public static String convertToDashedString(byte[] objectGUID) {
        // The first three groups are byte-swapped (little-endian) and the last two are kept in
        // order. At least 16 bytes are required.
        String displayStr = prefixZeros((int) objectGUID[3] & 0xFF);

        displayStr += prefixZeros((int) objectGUID[2] & 0xFF);

        displayStr += prefixZeros((int) objectGUID[1] & 0xFF);

        displayStr += prefixZeros((int) objectGUID[0] & 0xFF);

        displayStr += "-";

        displayStr += prefixZeros((int) objectGUID[5] & 0xFF);

        displayStr += prefixZeros((int) objectGUID[4] & 0xFF);

        displayStr += "-";

        displayStr += prefixZeros((int) objectGUID[7] & 0xFF);

        displayStr += prefixZeros((int) objectGUID[6] & 0xFF);

        displayStr += "-";

        displayStr += prefixZeros((int) objectGUID[8] & 0xFF);

        displayStr += prefixZeros((int) objectGUID[9] & 0xFF);

        displayStr += "-";

        displayStr += prefixZeros((int) objectGUID[10] & 0xFF);

        displayStr += prefixZeros((int) objectGUID[11] & 0xFF);
        displayStr += prefixZeros((int) objectGUID[12] & 0xFF);
        displayStr += prefixZeros((int) objectGUID[13] & 0xFF);
        displayStr += prefixZeros((int) objectGUID[14] & 0xFF);
        displayStr += prefixZeros((int) objectGUID[15] & 0xFF);

        return displayStr;
    }

    /**
     * Returns the hexadecimal string representation of the parameter
     * value, prefixed with a "0" if not already 2 characters long
     *
     * @param value int
     * @return String
     */
    private static String prefixZeros(int value) {
        // Values range from 0 to 255, so one leading zero always gives two hex digits.
        if (value <= 0xF) {
            StringBuilder sb = new StringBuilder("0");
            sb.append(Integer.toHexString(value));
            return sb.toString();
        }else{
            return Integer.toHexString(value);
        }
    }
}

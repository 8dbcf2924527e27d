/*
 * Runs two regular expressions over fixed sample text and prints each key/value pair they find,
 * first inside each bracketed segment, then across a plain comma-separated string.
 */
package org.dornenor.simphy.dynamics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestRegex {
    public static void main(String[] args) {

        // The lazy match ends each group at the first closing bracket.
        Pattern p = Pattern.compile("\\[(.*?)\\]");
        Matcher m = p.matcher("Hello [key1= 'value1,hk', key2 = value2] fgfg"
                + " [key3 = rgbasf[(0.1,0.4,0.5)]  kisi ko");

        // Group 2 keeps any quotes around a quoted value.
        Pattern attrRegex = Pattern
                .compile("(\\w+)[\\s]*=[\\s]*((?:[^\"'\\s]+)|'(?:[^']*)'|\"(?:[^\"]*)\")");

        while (m.find()) {

            Matcher m2 = attrRegex.matcher(m.group(1).replaceAll(" ", ""));

            while (m2.find()) {

                System.out.println("Key - " + m2.group(1) + " Value - "
                        + m2.group(2));
            }
        }

        m = attrRegex.matcher(" key1= value1 , key2= value2 , key3=value3");

        while (m.find())
            System.out.println("Key-" + m.group(1) + " Value-" + m.group(2));

    }
}

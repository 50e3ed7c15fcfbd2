/*
 * Draws random names of 5 to 9 upper-case letters and digits, redrawing any name already present
 * in generatedNames.
 */
package com.melvaren.scuolabook.storage;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class NameGenerator {
    final Random random = new Random();
    final Set<String> generatedNames = new HashSet<>();

    public String  generateName() {
       StringBuilder sb = new StringBuilder();
        // An empty builder means no name has been accepted yet; a rejected name resets it.
        while(sb.toString().length() == 0) {
            int length = 5 + random.nextInt(5);
            for(int i = 0; i < length; i++) {
                sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ12345674890".charAt(random.nextInt(37)));
            }
            if(generatedNames.contains(sb.toString())) {
                sb = new StringBuilder();
            }
        }
        return sb.toString();
    }
}

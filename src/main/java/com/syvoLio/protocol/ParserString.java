/*
 * Splits text on whitespace runs into tokens and each token on colons, keeping one parts array per
 * token in input order; main prints the first two parts of each array for a sample status line.
 */
package com.syvoLio.protocol;

import java.util.ArrayList;
import java.util.Scanner;

public class ParserString {

    public static ArrayList<String[]> parseString(String text) {
        ArrayList<String[]> params = new ArrayList<>();

        try (Scanner sc = new Scanner(text)) {
            sc.useDelimiter("\\s+");
            
            while(sc.hasNext()) {
                String token = sc.next();
                
                String[] parts = token.split(":");
                
                params.add(parts);
            }
        }

        return params;
    }
    
    public static void main(String[] args) {
        String x = "RTC:2023/12/29 18:35 Init:2023/12/29 17:24 UpTime:4237s PWR:Abnormal RST:5 GPS:3 SAT:14 TTFF:5 TTLF:5 NOGPS:0:0 SR:0 FG:1 FL:61 SMS:0 REC:482 MD:4 DB:0";
        
        ArrayList<String[]> solHora = ParserString.parseString(x);
        
        for(String[] a: solHora) {
            // The time 18:35 becomes its own token, so it prints as variable 18, value 35.
            System.out.println("variable: " + a[0] + ", valor: " + a[1]);
        }
    }
}

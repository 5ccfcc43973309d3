/*
 * Runs a single manual check: opens a database Persistor with fixed connection settings, builds
 * one GPS sample and passes it to persistOverspeeding. The static persistor stays null until
 * openPersistor succeeds, so that call must come first.
 */
package com.syvoLio.testing;

import com.syvoLio.persistence.Persistor;
import com.syvoLio.protocol.GpsElementSection;

import java.sql.SQLException;

public class DoTest {

    public static Persistor persistor;
    
    private static String HOST = "db.fleetserver.example";
    private static String SCHEMA = "fleet_db";
    private static String USER = "fleetUser";
    private static String PASS = "CHANGE_ME";
    
    /**
     * Any open failure ends the process, with exit codes -1 to -4 telling class-not-found, illegal
     * access, instantiation and SQL errors apart.
     */
    private static void openPersistor(){
        
        try {
            persistor = new Persistor(HOST, SCHEMA, USER, PASS);
            
        } catch (ClassNotFoundException ex) {            
            ex.printStackTrace();
            System.exit(-1);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
            System.exit(-2);
        } catch (InstantiationException ex) {
            ex.printStackTrace();
            System.exit(-3);
        } catch (SQLException ex) {
            ex.printStackTrace();
            System.exit(-4);
        }
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws SQLException {
        System.out.println("DO TEST");
        System.out.println("============================");
        
        openPersistor();
        
        System.out.println("Test: OVERSPEEDING");
        GpsElementSection gps = new GpsElementSection();
        gps.setLat(-10.0);
        gps.setLng(10.0);
        gps.setSpeed(31);
        gps.setUtcTimestamp(1737631436L);
        // Any SQLException from persisting is not caught here and propagates out of main.
        persistor.persistOverspeeding(gps, 88550599, 2, 6348630.0, 0);        
    }

}

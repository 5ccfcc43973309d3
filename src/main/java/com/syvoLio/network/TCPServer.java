/*
 * Runs a TCP listener that hands each accepted connection to a ThreadHandler on a fixed-size
 * thread pool, and holds in static fields the settings and shared objects those handlers read.
 * main must load the config before anything else, because the port, pool size, timeouts and
 * database credentials come from it. It then opens the Persistor that every handler shares and
 * loops on accept forever. Handlers call back into the static logger, the persistor, getOrigin,
 * SIGNATURE and the thread counter, which incThreadCnt and decThreadCnt adjust around each
 * session.
 */
package com.syvoLio.network;

import com.syvoLio.lib.Utils;
import com.syvoLio.persistence.AppLogger;
import com.syvoLio.persistence.Persistor;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

public class TCPServer 
{
    public static int IMM_GATEWAY = 1;
    public static int VERBOSITY = 1;
    public static final int VERB_SEVERE = 1;
    public static final int VERB_WARNING = 2;
    public static final int VERB_INFO = 4;
    public static final int VERB_FINE = 8;
    /**
     * Milliseconds each handler sleeps between reads, since it is passed to Thread.sleep.
     */
    public static final int PAUSE = 200;
    
    private static int PORT = 2020;
    /**
     * Pool size and also the cap on concurrent sessions: once this many pool threads are busy,
     * main closes a new connection outright.
     */
    private static int NUM_THREADS = 128;
    /**
     * Byte size of the buffer a handler allocates for each read, so one read yields at most this
     * many bytes.
     */
    public static int BUFFER_SIZE = 4096;
    
    /**
     * Milliseconds a handler read may block, here 15 seconds, after which that client's session
     * ends. It is package-private so that ThreadHandler can apply it to each client socket.
     */
    static int CLIENT_SOCKET_READ_TIMEOUT = 15*1000;
    /**
     * Milliseconds that accept waits for a connection; each expiry makes main run its idle
     * database check.
     */
    private static int SERVER_SOCKET_READ_TIMEOUT = 15*1000;
        
    /**
     * Database connection settings stay empty until loadConfig reads Host, Schema, User and
     * Password, and openPersistor then passes them to the Persistor.
     */
    private static String HOST = "";
    private static String SCHEMA = "";
    private static String USER = "";
    private static String PASS = "";
    
    /**
     * One Persistor, created once by openPersistor and used by all handler threads.
     */
    public static Persistor persistor;
    public static Map<String, CommandList> commands = new HashMap<String, CommandList>();
    
    /**
     * Starts at -1 so that the first getMessageId call yields 0.
     */
    private static int messageId = -1;
    
    public static FileWriter errorLogFile;
    public static FileWriter serverLogFile;
    
    /**
     * Sessions started minus sessions finished: main increments it before submitting a handler,
     * and each handler decrements it when its run ends.
     */
    public static int threadCount = 0;
    
    /**
     * Identificador de origen del servidor, cargado desde el archivo de
     * configuración
     */
    static String ORIGIN;
    
    public static final int METER = 1;
    public static final int KILOMETER = 1000;
    
    public static AppLogger serverLog = new AppLogger("server.log");
    
    /**
     * Default signature, replaced by the Signature key; handlers store it with every received
     * message.
     */
    static String SIGNATURE = "DEF01";
    
    public static void main(String[] args) 
                                throws ClassNotFoundException, SQLException, 
                                       InstantiationException, IllegalAccessException,                                
                                       IOException
    {
        serverLog.logEvent(Level.INFO , "Application start");
        
        // With exactly one argument that path is used; with none or several, config.txt is read.
        String configFile = "config.txt";
        
        if (args.length == 1)
            configFile = args[0];
        
        // Must run first, because PORT, NUM_THREADS, the timeouts and the credentials used below
        // are set only here.
        loadConfig(configFile);
        
        openPersistor();
              
        // Created after loadConfig so that the Threads key sets the pool size.
        ThreadPoolExecutor executorService = (ThreadPoolExecutor) Executors.newFixedThreadPool(NUM_THREADS);

        try (ServerSocket serverSocket = new ServerSocket(PORT))
        {
            Socket clientSocket;
            // After this many milliseconds with no client, accept throws SocketTimeoutException,
            // which the IOException catch below absorbs, so the loop keeps going.
            serverSocket.setSoTimeout(SERVER_SOCKET_READ_TIMEOUT);
            
            serverLog.logEvent(Level.SEVERE, "Server started on port " + PORT);
            
            while (true)
            {
                try
                {
                    clientSocket = serverSocket.accept();

                    // A busy pool does not queue the connection: the socket is closed and the
                    // client is refused.
                    if (executorService.getActiveCount() < NUM_THREADS)
                    {
                        try
                        {
                            incThreadCnt();
                            // The active count passed here becomes the handler's threadId, which
                            // only labels its log lines, so two handlers can carry the same
                            // number.
                            executorService.submit(new ThreadHandler(clientSocket, executorService.getActiveCount()));
                        }
                        catch(Exception a)
                        {
                            serverLog.logEvent(Level.SEVERE, "Error al disparar thread " + a.getMessage() + "/" + a.getCause());
                        }
                    }
                    else
                    {
                        serverLog.logEvent(Level.WARNING, "Cuota de conexiones superada (" + NUM_THREADS + ")");
                        clientSocket.close();
                    }
                }
                catch(IOException io)
                {
                    // Reached on accept timeouts and accept errors alike, so every idle interval
                    // logs the active count and lets the persistor check its database connection.
                    serverLog.logEvent(Level.SEVERE, "ThreadCnt: " + executorService.getActiveCount());
                    persistor.checkConnection();
                }
            }
        }
        catch (IOException e) 
        {
            // Reached only when the ServerSocket cannot be created, for example when the port is
            // taken; main then returns without serving.
            serverLog.logEvent(Level.SEVERE, "ERROR 001: NO ES POSIBLE ABRIR UN SERVER SOCKET" + e.getMessage());
        }
    }
    
    /** 
     * Crea una instancia del persistor para poder persisitir en las tablas
     * de la BD
     */
    private static void openPersistor() 
    {
        try 
        {
            persistor = new Persistor(HOST, SCHEMA, USER, PASS);
        }
        catch (ClassNotFoundException classNotFoundException) 
        {
            classNotFoundException.printStackTrace();
            System.exit(-1);
        }
        catch (IllegalAccessException illegalAccessException) 
        {
            illegalAccessException.printStackTrace();
            System.exit(-2);
        }
        catch (InstantiationException instantiationException) 
        {
            instantiationException.printStackTrace();
            System.exit(-3);
        }
        catch (SQLException sqlException) 
        {
            sqlException.printStackTrace();
            System.exit(-4);
        }
    }
    
    /**
     * Devuelve el valor del Puerto de Escucha de los mensajes TCP
     * @return 
     */
    public static int getPort()
    {
        return PORT;
    }
    
    /**
     * Devuelve el String que identifica al servidor (origen y puerto)
     * @return 
     */
    public static String getOrigin()
    {
        // For example, Origin=gw1 with port 2020 gives "gw1:2020"; if no Origin was loaded, ORIGIN
        // is null and the text begins with "null".
        return ORIGIN + ":" + PORT;
    }
    
    /**
     * Se intenta abrir el archivo de configuración indicado por configFile
     * y se cargan los valores de las variables propias de la clase
     * 
     * @param configFile ruta del archivo de donde se deberían obtener los
     *                   datos de configuración
     */
    private static void loadConfig(String configFile)
    {
        String aux;

        try
        {
            FileInputStream inputStream = new FileInputStream(configFile);
            Properties properties = new Properties();
            properties.load(inputStream);

            // Each key is read in its own try. A missing key, for which getProperty returns null
            // and trim then throws, or a non-numeric value only logs and keeps that field's
            // default, and the remaining keys still load.
            try
            {
                aux = properties.getProperty("Verbosity").trim();
                VERBOSITY = (aux == null) ? VERBOSITY : Integer.parseInt(aux);
            }
            catch(Exception a)
            {
                serverLog.logEvent(Level.SEVERE, "ATENCIÓN: No es posible establecer el valor de VERBOSITY");
            }
            try
            {
                aux = properties.getProperty("Port").trim();
                PORT = (aux == null) ? PORT : Integer.parseInt(aux);
            }
            catch(Exception a)
            {
                serverLog.logEvent(Level.SEVERE, "ATENCIÓN: No es posible establecer el valor del puerto de escucha (Port) a través del archivo de configuración");
            }
            try
            {
                aux = properties.getProperty("ServerTimeout").trim();
                SERVER_SOCKET_READ_TIMEOUT = (aux == null) ? SERVER_SOCKET_READ_TIMEOUT : Integer.parseInt(aux);
            }
            catch(Exception a)
            {
                serverLog.logEvent(Level.SEVERE, "ATENCIÓN: No es posible establecer el valor de tiempo de espera del servidor (ServerTimeout) a través del archivo de configuración");
            }
            try
            {
                aux = properties.getProperty("ClientTimeout").trim();
                CLIENT_SOCKET_READ_TIMEOUT = (aux == null) ? CLIENT_SOCKET_READ_TIMEOUT : Integer.parseInt(aux);
            }
            catch(Exception a)
            {
                serverLog.logEvent(Level.SEVERE, "ATENCIÓN: No es posible establecer el valor de tiempo de espera del cliente (ClientTimeout) a través del archivo de configuración");
            }
            try
            {
                aux = properties.getProperty("BufferSize").trim();
                BUFFER_SIZE = (aux == null) ? BUFFER_SIZE : Integer.parseInt(aux);
            }
            catch(Exception a)
            {
                serverLog.logEvent(Level.SEVERE, "ATENCIÓN: No es posible establecer el tamaño del buffer (BufferSize) a través del archivo de configuración");
            }
            try
            {
                aux = properties.getProperty("Threads").trim();
                NUM_THREADS = (aux == null) ? NUM_THREADS : Integer.parseInt(aux);
            }
            catch(Exception d)
            {
                serverLog.logEvent(Level.SEVERE, "ATENCIÓN: No es posible establecer la cantidad de hilos (Threads) a través del archivo de configuración");
            }
            try
            {
                aux = properties.getProperty("Origin").trim();
                ORIGIN = (aux == null) ? ORIGIN : aux;
            }
            catch(Exception orig)
            {
                serverLog.logEvent(Level.SEVERE, "ATENCIÓN: No es posible establecer el origen a través del archivo de configuración");
            }
            try
            {
                aux = properties.getProperty("Host").trim();
                HOST = (aux == null) ? HOST : aux;
            }
            catch(Exception g)
            {
                serverLog.logEvent(Level.SEVERE, "ATENCIÓN: No es posible establecer el host a través del archivo de configuración");
            }
            try
            {
                aux = properties.getProperty("Schema").trim();
                SCHEMA = (aux == null) ? SCHEMA : aux;
            }
            catch(Exception g)
            {
                serverLog.logEvent(Level.SEVERE, "ATENCIÓN: No es posible establecer el esquema a través del archivo de configuración");
            }
            try
            {
                aux = properties.getProperty("User").trim();
                USER = (aux == null) ? USER : aux;
            }
            catch(Exception g)
            {
                serverLog.logEvent(Level.SEVERE, "ATENCIÓN: No es posible establecer la cantidad de hilos (Threads) a través del archivo de configuración");
            }
            try
            {
                aux = properties.getProperty("Password").trim();
                PASS = (aux == null) ? PASS : aux;
            }
            catch(Exception g)
            {
                serverLog.logEvent(Level.SEVERE, "ATENCIÓN: No es posible establecer la contraseña a través del archivo de configuración");
            }
            try
            {
                aux = properties.getProperty("Signature").trim();
                SIGNATURE = (aux == null) ? SIGNATURE : aux;
            }
            catch(Exception g)
            {
                serverLog.logEvent(Level.SEVERE, "ATENCIÓN: No es posible establecer la firma (signature) a través del archivo de configuración");
            }
            try 
            {
                inputStream.close();
            }
            catch(IOException io)
            {
                serverLog.logEvent(Level.SEVERE, "ATENCIÓN: No es posible establecer la contraseña a través del archivo de configuración");
            }
        }
        catch(IOException e)
        {
            // If the file cannot be opened or read, every setting keeps its compiled default.
            serverLog.logEvent(Level.SEVERE, "ATENCIÓN: No es posible encontrar el archivo de configuración '" + configFile + "' se asumen los valores por defecto");
        }  
    }
    
    
    public static String getMessageId()
    {
        // The counter wraps from 65535 back to 0, cycling through 65536 values. For example, 255
        // returns hex "ff" and the next call returns "100", each passed to Utils.zeroPad with
        // width 4.
        messageId = messageId<65535 ? messageId+1 : 0;
        return Utils.zeroPad(Integer.toHexString(messageId), 4);
    }
    
    /**
     * Called on the main thread before each submit and paired with decThreadCnt at the end of each
     * handler's run; both return the new count.
     */
    public static long incThreadCnt()
    {
        threadCount++;
        return threadCount;
    }
    
    public static long decThreadCnt()
    {
        threadCount--;
        return threadCount;
    }
    
    public static long getThreadCnt()
    {
        return threadCount;
    }

}

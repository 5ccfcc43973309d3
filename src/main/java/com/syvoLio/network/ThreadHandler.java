/*
 * Serves one device connection: run reads packets from the socket until a read fails, times out or
 * the peer closes, pausing PAUSE milliseconds between reads. Each packet is first stored raw
 * through the shared persistor. Only when that returns a positive log id is the packet treated as
 * a login (a length-prefixed IMEI) or dispatched by codec id to the Codec 12 or Codec 8 Extended
 * parser. The login sets imei and asset, which later data packets on the same connection rely on.
 * After each stored packet the last-message time is saved and the unit's pending commands are
 * written back on the same socket.
 */
package com.syvoLio.network;

import com.syvoLio.lib.Protocol;
import com.syvoLio.lib.Utils;
import com.syvoLio.persistence.Asset;
import com.syvoLio.persistence.Command;
import com.syvoLio.protocol.Codec8Extended_AvlData;
import com.syvoLio.protocol.GpsElementSection;
import com.syvoLio.protocol.IoElementsSection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadHandler implements Runnable 
{
    private Socket socket = null;
    /**
     * Null until a login packet is processed, so packets before the login are stored and commands
     * are looked up with a null imei.
     */
    private String imei = null;
    /**
     * Set by processLoginMessage; parseCodec8Extended and setIgnitionCount read and update it for
     * every record.
     */
    private Asset asset;
    String sourceAddress;
    InputStream  inputStream = null;
    OutputStream outputStream = null;
    /**
     * A label taken from the pool's active count at submit time, used only in log lines.
     */
    long threadId;
    
    /**
    * Construye un hilo recibiendo como parámetro el objeto socket.
    * @param socket (Socket)
    * @param threadId (long)
    */
    public ThreadHandler(Socket socket, long threadId) 
    {
        this.threadId = threadId;
        this.socket = socket;

        try 
        {
            // Every later read on this socket blocks at most CLIENT_SOCKET_READ_TIMEOUT
            // milliseconds, and doRead ends the session when that time runs out.
            socket.setSoTimeout(TCPServer.CLIENT_SOCKET_READ_TIMEOUT);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Hilo principal: abre los streams del socket y lee mensajes mientras
     * la lectura sea exitosa, con una pausa entre lecturas.
     */
    public void run() 
    {
        boolean reading = true;
        sourceAddress = socket.getInetAddress().getHostAddress();
        
        TCPServer.serverLog.logEvent(Level.INFO, "Running thread #" + threadId +  ", source Address: " + sourceAddress);
        
        // If either stream fails, the loop is skipped, but the socket is still closed and the
        // count decremented below.
        reading = openStreams();

        while(reading)
        {
            try 
            {
                System.out.println(">>> New message " + "(" + imei + ")" + threadId + "/" + TCPServer.getThreadCnt());
                reading = doRead();
                Thread.sleep(TCPServer.PAUSE);
            }
            catch(Exception error)
            {
                reading = false;
                TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR NW 202. doRead error" + error.getMessage());
                error.printStackTrace();
            } 
        }
        TCPServer.serverLog.logEvent(Level.INFO, "Exiting thread #" + threadId);
        try
        {
            socket.close();
        }
        catch(IOException closeError)
        {
            TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR NW 203. No es posible cerrar el socket (" + closeError.getMessage() + ")");
        }
        // Pairs with the incThreadCnt that TCPServer calls before submission, and runs on every
        // exit from the loop because errors from doRead and sleep are caught.
        TCPServer.decThreadCnt();
    }
    
    /**
     * Rutina interna para abrir los streams asociados con la instancia de
     * ThreadHandler
     * @return 
     */
    private boolean openStreams() 
    {
        // Both streams are attempted even if the first fails, with each failure logged; the result
        // is true only if both opened.
        boolean allOpen = true;
        
        try
        {
            outputStream = socket.getOutputStream();
        }          
        catch(IOException socketInstantiationError)
        {
            allOpen = false;
            TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR NW 200. No es posible abrir outputstream (" + socketInstantiationError.getMessage() + ")");
        }
        
        try
        {
            this.inputStream = this.socket.getInputStream();
        }
        catch(IOException socketInstantiationError)
        {
            this.inputStream = null;
            allOpen = false;
            TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR NW 201. No es posible abrir inputstream (" + socketInstantiationError.getMessage() + ")");
        }
        
        return allOpen;
    }
    
    private void processLoginMessage(long logId, byte[] socketReadBuffer) 
    {
        try
        {
            // Takes the bytes after the two length bytes and decodes them with the platform
            // default charset; for example, 00 0F followed by 15 ASCII digits yields a
            // 15-character imei.
            imei = new String(Utils.getSubArray(socketReadBuffer, 2));
            System.out.println("IMEI id: " + imei);
            this.asset = TCPServer.persistor.getAssetFromImei(imei);
            TCPServer.serverLog.logEvent(Level.INFO, "Nuevo mensaje de login (Imei: " + imei + ", asset ID:" + asset.getAssetId() + ")");            
        }
        catch(Exception a)
        {
            a.printStackTrace();
            TCPServer.serverLog.logEvent(Level.SEVERE, "Error al interpretar mensaje de login, logId: " + logId);
        }

        // The login is accepted with the single byte 1 only when the persistor found an asset,
        // meaning an id other than -1; otherwise nothing is written back.
        if (asset.getAssetId() != -1)
            this.sendAvlAck(this.outputStream, new byte[]{1});
    }
    
    private boolean doRead()
    {
        int codecId;
        boolean reading = false;
        // Allocates a fresh buffer on each call, and the bytes of one read are handled as one
        // packet.
        byte[] socketReadBuffer = new byte[TCPServer.BUFFER_SIZE];
        long currentTimestamp = (System.currentTimeMillis())/1000;

        try
        {
            int readBytes;
            readBytes = inputStream.read(socketReadBuffer);

            // -1 means the peer closed its end; reading stays false and the session ends.
            if (readBytes != -1)
            {
                // Trimmed to the bytes actually read so that length checks such as isLoginMessage
                // see the real packet size.
                socketReadBuffer = Utils.getSubArray(socketReadBuffer, 0, readBytes);

                // Stores the raw packet before any parsing, tagged with the source address,
                // origin, signature and current imei; the returned id ties later parse logs and
                // records back to it.
                long logId = TCPServer.persistor.persistReceivedMessage(socketReadBuffer, this.sourceAddress, 
                                                                        TCPServer.getOrigin(), TCPServer.SIGNATURE, this.imei);                    

                // A log id of 0 or less is taken as a database failure and ends the session
                // without parsing.
                if (logId > 0)
                {
                    if (isLoginMessage(socketReadBuffer))
                    {
                        processLoginMessage(logId, socketReadBuffer);
                    }
                    else
                    {
                        try
                        {
                            codecId = getCodecId(socketReadBuffer);

                            // Codec ids other than 12 and 142 match no case, so nothing is parsed
                            // or acknowledged, but the steps after the switch still run.
                            switch(codecId)
                            {
                                // The result of parseCodec12 is not checked, and this case sends
                                // no acknowledgement.
                                case 12:
                                    try
                                    {
                                        parseCodec12(socketReadBuffer);
                                    }
                                    catch(Exception ex)
                                    {
                                        TCPServer.serverLog.logEvent(Level.SEVERE, "Error de parsing (CODEC 8 extended), logId: " + logId);
                                    }
                                    break;

                                case 142:
                                    try
                                    {
                                        int records = this.parseCodec8Extended(socketReadBuffer, logId);
                                        // Acknowledges with four bytes whose last byte holds the
                                        // record count; for example, 3 records give 00 00 00 03.
                                        // The count comes from a single byte, so it stays within 0
                                        // to 255.
                                        if (records >= 0)
                                            this.sendAvlAck(this.outputStream, new byte[]{0,0,0,(byte)records});
                                        else
                                        {
                                            TCPServer.serverLog.logEvent(Level.SEVERE, "001: Error de parsing (CODEC 8 extended), logId: " + logId + " Records parseados no coinciden con el valor declarado.");
                                        }
                                    }
                                    catch(Exception ex)
                                    {
                                        TCPServer.serverLog.logEvent(Level.SEVERE, "Error de parsing (CODEC 8 extended), logId: " + logId);
                                    }
                                    break;

                            }
                        }
                        catch(Exception ex)
                        {
                            TCPServer.serverLog.logEvent(Level.SEVERE, "Error de parsing general, logId: " + logId);
                        }
                    }
                    // Runs for login and data packets alike, including packets whose parse failed,
                    // as long as the raw packet was stored.
                    this.registerLastMessageTs(currentTimestamp);
                    // Pending commands go out only here, right after a packet from the unit
                    // arrives.
                    String scr = sendPendingCommands(this.outputStream, TCPServer.persistor.getPendingCommands(imei));
                    TCPServer.serverLog.logEvent(Level.INFO, scr);
                    reading = true;
                }
                else
                {
                    TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR DE CONEXIÓN A BASE DE DATOS!" + logId);
                    reading = false;
                }                    
            }       
        }
        catch (SocketTimeoutException socketTimeOut)
        {
            // A read that stays idle for the client timeout ends the session without logging.
            reading = false;
        } 
        catch (IOException ex) 
        {                                                               
            TCPServer.serverLog.logEvent(Level.INFO, "Client ends connection " + this.threadId + "/" + imei);
            reading = false;
        }
        catch(Exception exg)
        {
            exg.printStackTrace();
            TCPServer.serverLog.logEvent(Level.SEVERE, "Unhandled error " + this.threadId + "/" + this.imei);
            reading = false;
        }
        
        return reading;
    }
    
    // Persiste la hora del último mensaje IP recibido.
    private void registerLastMessageTs(long currentTs)
    {
        TCPServer.persistor.persistMessageTs(this.imei, currentTs);    
    }
    
    /**
     * Flushes so the reply leaves at once; a write failure is only logged, and the session
     * continues.
     */
    private void sendAvlAck(OutputStream channel, byte[] ackMessage)
    {
        try
        {
            channel.write(ackMessage);
            channel.flush();
        }
        catch(IOException io)
        {
            TCPServer.serverLog.logEvent(Level.SEVERE, "Error al enviar ACK a login");            
        }
    }

    /**
     * Returns the ignition counter offset to store with a record, or -1 when the reported count is
     * 0 or less. When asset.getIgnitionCounter() exceeds the reported count, for example 500
     * stored and 20 reported, fitIgnCounterOffsetTo recomputes the offset from the new count;
     * otherwise the current offset is kept. Either way the reported count is recorded as the last
     * one.
     */
    private long setIgnitionCount(long ignCount)
    {
        long ignOffset;
        
        if (ignCount > 0)
        {
            if (asset.getIgnitionCounter() > ignCount)
                ignOffset = asset.fitIgnCounterOffsetTo(ignCount);
            else
                ignOffset = asset.getIgnitionCounterOffset();    
                    
            asset.setLastIgnitionCounter(ignCount);
        }
        else
        {
            ignOffset = -1;
        }
        
        return ignOffset;
    }
        
    /**
     * Se procesan los datos AVL de un mensaje 8E
     * @param aByteArray
     * @param logId
     * @return 
     */    
    private int parseCodec8Extended(byte[] aByteArray, long logId)
    {
        // Stays -1 when the preamble is not four zero bytes or the data length field is not
        // positive, and doRead then logs a count mismatch and sends no acknowledgement.
        int numberOfData = -1;
        
        if (preambleOk(aByteArray))
        {
            long dataFieldLength = getDataFieldLength(aByteArray);
            
            if (dataFieldLength > 0)
            {
                // Byte 9 holds the number of records, 0 to 255. It follows the preamble in bytes 0
                // to 3, the data length in bytes 4 to 7 and the codec id in byte 8.
                numberOfData = Utils.getUnsignedbyte(aByteArray[9]);

                // Elimina los primeros 10 bytes del mensaje (preámbulo, longitud,
                // codec y cantidad de registros); con esto nos quedamos con un
                // array de bytes que comienza en el primer registro AVL.
                aByteArray = Utils.getSubArray(aByteArray, 10);                    

                // Records are consumed front to back, and each pass must advance the buffer by
                // that record's own offset because records differ in length.
                for(int i = 0; i < numberOfData; i++)
                {
                    try
                    {
                        Codec8Extended_AvlData avlData = new Codec8Extended_AvlData(aByteArray, logId);
                        // Parses the record against the current asset; the returned message type
                        // is stored both in the GPS row and on the asset.
                        int messageType = avlData.parse(asset);
                        GpsElementSection gpsElement = avlData.getGpsElement();
                        IoElementsSection ioElementSection = avlData.getIoElement();

                        long ignOffset = setIgnitionCount(ioElementSection.getIgnitionCounter());

                        // Persiste el registro AVL en la tabla de registros AVL/GPS
                        // La funciòn del persistor devuelve el id insertado en la tabla 
                        // gps_data
                        long logGpsDataId = TCPServer.persistor.persistGPS_Data(gpsElement, asset, logId, 
                                                                                 ioElementSection, ignOffset,
                                                                                 messageType);
                        // Guarda las entradas y salidas IO insertándolo en la tabla io_elements
                        // correspondiente.
                        ioElementSection.persist(logGpsDataId, gpsElement, asset);

                        // Actualiza el asset con los datos GPS e IO del nuevo registro
                        asset.setGpsElement(avlData.getGpsElement());
                        asset.setIoElement(avlData.getIoElement());
                        asset.setLastMessageType(messageType);
                        // The asset is saved after every record, so records handled before a
                        // failing one stay stored.
                        asset.persist();
                        asset.updateIgnitionCounterOffset();

                        // Elimina el registro AVL recién procesado para dejar en el 
                        // buffer los restantes registros AVL
                        aByteArray = Utils.getSubArray(aByteArray, avlData.getOffset());                        

                        TCPServer.serverLog.logEvent(Level.FINE, "Parsed:\n" + avlData.toString());
                    }
                    catch(Exception avlProcessingException)
                    {
                        TCPServer.serverLog.logEvent(Level.SEVERE, "Error al parsear Codec 8 extended AVL/IO, logId: " + logId + avlProcessingException.getMessage());
                        // Ends the loop: doRead then sends no acknowledgement, so the device does
                        // not take the packet's records as stored.
                        numberOfData = -1;
                    }
                }
            }
        }
        // Holds the declared record count when every record parsed, or -1 otherwise.
        return numberOfData;
    }
    
    /**
     * Reads a four-byte size from bytes 11 to 14 and takes that many bytes from byte 15 as the
     * command text, which is only printed. Returns false only if that extraction throws; when the
     * preamble check fails it returns true without parsing.
     */
    private boolean parseCodec12(byte[] aByteArray) 
    { 
        boolean parsed = true;
        if (preambleOk(aByteArray))
        {
            try 
            {
                long commandSize = getCodecWord(Utils.getSubArray(aByteArray, 11, 4));
                String command = new String(Utils.getSubArray(aByteArray, 15, (int)commandSize));                  
                System.out.println("Command: " + command);
            }
            catch(Exception anyException)
            {
                TCPServer.serverLog.logEvent(Level.SEVERE, "Cocec12 parsing error");
                parsed = false;
            }
        }
        
        return parsed;
    }
    
    private int getCodecId(byte[] aByteArray)
    {
        // Byte 8 follows the four-byte preamble and the four-byte length field.
        return Utils.getUnsignedbyte(aByteArray[8]);
    }
    
    private boolean isLoginMessage(byte[] aByteArray)
    {
        try
        {
            // A login packet starts with a two-byte length (first byte times 256 plus the second)
            // equal to the number of bytes that follow. For example, 00 0F gives 15, and a packet
            // of 17 bytes matches. Data packets begin with zero bytes and so give 0, matching only
            // if they are exactly 2 bytes long. A packet shorter than 2 bytes throws and counts as
            // not a login.
            int imeiLength = (((0x100)*Utils.getUnsignedbyte(aByteArray[0])) + Utils.getUnsignedbyte(aByteArray[1]));
            if (aByteArray.length == (imeiLength + 2))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch(ArrayIndexOutOfBoundsException ex)
        {            
            return false;
        }        
    }
    
    private boolean preambleOk(byte[] aByteArray)
    {
        // A packet shorter than 4 bytes makes this check throw ArrayIndexOutOfBoundsException to
        // the caller.
        if (aByteArray[0]==0 && aByteArray[1]==0 && aByteArray[2]==0 && aByteArray[3]==0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private long getDataFieldLength(byte[] aByteArray)
    {
        long dataFieldLength;
        
        try
        {
            // Reads the four bytes at offset 4; a NumberFormatException from Utils becomes -1.
            dataFieldLength = Utils.getLongFromMessageArray(aByteArray, 4, 4);
        }
        catch(NumberFormatException numberFormatException)
        {
            dataFieldLength=-1;
        }
        return dataFieldLength;
    }
    
    private long getCodecWord(byte[] fourBytes)
    {
        long codecWord;
        
        try
        {
            codecWord = Utils.getLongFromMessageArray(fourBytes, 0, 4);
        }
        catch(NumberFormatException numberFormatException)
        {
            codecWord = -1;
        }
        return codecWord;
    }

    /**
     * Writes each command encoded by Protocol.getCommand and marks it as sending in the persistor
     * only after its write and flush succeed. At the first IOException the remaining commands are
     * neither written nor marked, and the summary reports failure for the whole list; otherwise it
     * reads, for example, "Sent 2/2 commands!".
     */
    private String sendPendingCommands(OutputStream outputStream, ArrayList<Command> pendingCommands)
    {
        int sentCnt = 0;
        
        for(Command command : pendingCommands)
        {
            try
            {
                System.out.print("Sending command (ID: " + command.getCommandId() + ") ");
                outputStream.write(Protocol.getCommand(command.getCommandBody()));
                outputStream.flush();
                TCPServer.persistor.markCommandSending(command);
                System.out.println("Sent!");
                sentCnt += 1;
            } 
            catch (IOException ex) 
            {
                Logger.getLogger(ThreadHandler.class.getName()).log(Level.SEVERE, null, ex);
                sentCnt = -1;
                break;
            }
        }
        
        if (sentCnt > -1)
            return "Sent " + sentCnt + "/" + pendingCommands.size() + " commands!";
        else
            return "Coldn't send " + pendingCommands.size() + " commands. Sending fail";
    }
}

/*
 * Holds one unit's IMEI and its command list, and picks the first command in list order that still
 * has retries left and whose wait since the last send has passed.
 */
package com.syvoLio.network;

import com.syvoLio.persistence.Command;

import java.time.Instant;
import java.util.ArrayList;

public class UnitCommandList 
{
    protected String imei;
    protected ArrayList<Command> commands;
 
    public Command getFirstPendingCommand()
    {
        Command firstPendingCommand = null;
        
        // commands must be set first. A command sent at second 1000 with a gap of 60 qualifies
        // only once the current second exceeds 1060, that is, from 1061 on.
        for(Command command : commands)
        {
            if ((command.getRetriesLeft()>0) && 
                ((command.getSentTimestamp()+command.getGap())<Instant.now().getEpochSecond()))
            {
                firstPendingCommand = command;
                break;
            }
        }
        return firstPendingCommand;
    }
    
    public String getImei()
    {
        return imei;
    }

    public ArrayList<Command> getCommands()
    {
        return commands;
    }

    public void setImei(String imei)
    {
        this.imei = imei;
    }

    public void setCommands(ArrayList<Command> commands)
    {
        this.commands = commands;
    }
}

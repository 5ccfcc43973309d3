/*
 * Keeps commands in a HashMap keyed by command id, so each id holds at most one command and a
 * later add with the same id replaces the earlier one. getNextPendingCommand picks one that is
 * ready to send, and remove drops a command by its id.
 */
package com.syvoLio.network;

import com.syvoLio.persistence.Command;

import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CommandList 
{
    private final Map<Long, Command> commandList;
    
    public CommandList()
    {
        commandList = new HashMap<Long, Command>();
    }
    
    public void addCommand(Command aCommand)
    {
        if (commandList.containsKey(aCommand.getCommandId()))
        {
            commandList.replace(aCommand.getCommandId(), aCommand);
        }
        else
        {
           commandList.put(aCommand.getCommandId(), aCommand); 
        }        
    }
    
    /**
     * Returns the first command whose goodToSend accepts the current epoch second, or null when
     * the map is empty or none qualifies. HashMap iteration order is unspecified, so "first" is
     * not insertion order.
     */
    public Command getNextPendingCommand()
    {
        long commandId;
        Command firstPendingCommand = null;
        Command c;
                
        if (!commandList.isEmpty())
        {
            Iterator<Long> it = commandList.keySet().iterator();

            while(it.hasNext())
            {
                commandId = it.next();
                c = commandList.get(commandId);
                
                if (c.goodToSend(Instant.now().getEpochSecond()))
                {
                    firstPendingCommand = c;
                    break;
                }
            }
        }
        return firstPendingCommand;
    }
    
    /**
     * True only when an entry under c's id was present, so a second remove of the same id returns
     * false.
     */
    public boolean remove(Command c)
    {
        Command r; 
        r = commandList.remove(c.getCommandId());
        if (r != null)
        {
            return true;
        }
        
        return false;
    }
}

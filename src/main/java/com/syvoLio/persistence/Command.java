/*
 * Holds one command queued for a device identified by IMEI, with its timestamps, retry count and
 * minimum gap between sendings. mustBeSent and goodToSend decide whether it is due: no
 * acknowledgement yet, retries left, and more than gap units since the last sending.
 */
package com.syvoLio.persistence;

import java.time.Instant;

public class Command {
    public static final long TIME_BETWEEN_COMMAND_SENDINGS = 10_000;
    public static final long TIME_BETWEEN_COMMAND_CHECKING = 60_000;
    private long commandId;
    private String destinationImei;
    private String commandBody;
    private long creationTimestamp;
    private long pickupTimestamp;
    private long sentTimestamp;
    private long ackTimestamp;
    private int retriesLeft;
    private int gap;
    /**
     * Starts false. isUpdated and setUpdated let callers flag the command, and nothing else in
     * this class reads the flag.
     */
    protected boolean updated = false;

    // Getters
    public long getCommandId() {
        return commandId;
    }

    public String getDestinationImei() {
        return destinationImei;
    }

    public String getCommandBody() {
        return commandBody;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public long getPickupTimestamp() {
        return pickupTimestamp;
    }

    public long getSentTimestamp() {
        return sentTimestamp;
    }

    public long getAckTimestamp() {
        return ackTimestamp;
    }

    // Setters
    public void setCommandId(long commandId) {
        this.commandId = commandId;
    }

    public void setDestinationImei(String imei) {
        this.destinationImei = imei;
    }

    public void setCommandBody(String commandBody) {
        this.commandBody = commandBody;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public void setPickupTimestamp(long pickupTimestamp) {
        this.pickupTimestamp = pickupTimestamp;
    }

    public void setSentTimestamp(long sentTimestamp) {
        this.sentTimestamp = sentTimestamp;
    }

    public void setAckTimestamp(long ackTimestamp) {
        this.ackTimestamp = ackTimestamp;
    }

    /**
     * Compares against the current epoch second, so sentTimestamp and gap must be in seconds for
     * this check. With sentTimestamp 1000 and gap 30, the command is due at 1031 but not at 1030.
     * ackTimestamp must be exactly 0.
     */
    boolean mustBeSent() {
        long now = Instant.now().getEpochSecond();
        return ackTimestamp == 0 && retriesLeft > 0 && (sentTimestamp + gap < now);
    }

    public int getRetriesLeft() {
        return retriesLeft;
    }

    public int getGap() {
        return gap;
    }

    public void setRetriesLeft(int retriesLeft) {
        this.retriesLeft = retriesLeft;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    /**
     * Applies the same rule to a time the caller supplies, but any ackTimestamp of 0 or below
     * counts as unacknowledged. So a negative ack makes this true while mustBeSent returns false.
     */
    public boolean goodToSend(long currentTimestamp) {
        if ((this.ackTimestamp <= 0) && (this.retriesLeft > 0) && (this.sentTimestamp + this.gap < currentTimestamp)) {
            return true;
        } else {
            return false;
        }

    }

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}
    
}

package ru.cn.events;

/**
 * Posted on the EventBus to open a channel's schedule.
 */
public class ScheduleOpenEvent {
    private final long channelId;

    public ScheduleOpenEvent(long channelId) {
        this.channelId = channelId;
    }

    public long getChannelId() {
        return channelId;
    }
}

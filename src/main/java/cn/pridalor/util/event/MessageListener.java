/*
 * Callback for EventBus; msg is null when published without one.
 */
package cn.pridalor.util.event;

public interface MessageListener {
    public void onMessage(Object msg);
}

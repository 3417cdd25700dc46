// Stand-in for the host platform: IEventServicePlugin, a subscriber to business events.
package kd.bos.bec.api;

public interface IEventServicePlugin {

    /** Handles one business event that the plug-in subscribed to. */
    Object handleEvent(kd.bos.bec.model.KDBizEvent evt);
}

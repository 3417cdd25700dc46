// Stand-in for the host platform: CreateListColumnsListener (class).
package kd.bos.list.events;

public class CreateListColumnsListener {
}

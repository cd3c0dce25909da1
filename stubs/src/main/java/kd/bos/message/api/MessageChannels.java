/*
 * Stand-in for the platform (not the real kd.bos API): message channels.
 */
package kd.bos.message.api;

public class MessageChannels {
    public static final String MC = "mc";
}

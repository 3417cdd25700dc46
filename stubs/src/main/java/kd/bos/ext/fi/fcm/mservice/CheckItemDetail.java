// Stand-in for the host platform: CheckItemDetail (class).
package kd.bos.ext.fi.fcm.mservice;

public class CheckItemDetail {
}

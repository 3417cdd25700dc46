package kd.fi.cas.business.paysche.bean;

/**
 * A change of the links between schedules and payment bill rows.
 */
public class ChangeLinkInfo {
}

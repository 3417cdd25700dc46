// Stand-in for the host platform: JobForm (class).
package kd.bos.schedule.form;

public class JobForm {
}

// Stand-in for the host platform: ReportShowParameter how a report form is shown.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}

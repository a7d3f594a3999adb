// Stand-in for the platform's parameter of a report to show: a form parameter with the report's
// query parameter.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    @Override
    public String toString() {
        return super.toString() + (queryParam == null ? "" : " " + queryParam.getFilter());
    }
}

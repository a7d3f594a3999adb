// Stand-in for the platform's base of bill plug-ins: a form plug-in joined to a bill form.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}

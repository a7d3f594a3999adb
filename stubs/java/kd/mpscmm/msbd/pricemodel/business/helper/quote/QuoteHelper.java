// Stand-in for the maker's price model quote helper: whether a quote scheme is a multi-dimensional
// (price model) one, which its "isnewmode" flag says.
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import kd.bos.dataentity.entity.DynamicObject;

public class QuoteHelper {

    private QuoteHelper() {
    }

    public static boolean isDimensionMode(DynamicObject quoteScheme) {
        return quoteScheme != null && quoteScheme.getBoolean("isnewmode");
    }
}

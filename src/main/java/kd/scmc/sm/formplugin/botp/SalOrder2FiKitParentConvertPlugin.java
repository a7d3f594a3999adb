/*
 * Lets kit parents priced by their children carry the prices and amounts of their expanded kit
 * structure into the converted bill. The query hook first adds the product type, price model,
 * price, amount, tax and discount fields to the source query. The source-data hook then reads them
 * through the field-property map and overwrites them in each matching source row. The mapping then
 * builds the target from these changed rows. Nothing happens when kit sales are off.
 */
package kd.scmc.sm.formplugin.botp;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.mpscmm.msbd.common.enums.PriceModelEnum;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.pojo.KitStructureParentInfo;
import kd.scmc.sm.business.pojo.KitStructureResultInfo;
import kd.scmc.sm.enums.DiscountTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;

/**
 * 套件销售下推时,按子项定价的套件父商品的金额字段取自套件结构展开结果;
 */
public class SalOrder2FiKitParentConvertPlugin extends AbstractConvertPlugIn {
	/**
	 * Registers every field the next hook reads or writes, so that each has an entry in the
	 * field-property map and a value in the source rows.
	 */
	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
		e.addSrcField("producttype");
		e.addSrcField("pricemodel");
		e.addSrcField("price");
		e.addSrcField("priceandtax");
		e.addSrcField("amount");
		e.addSrcField("curamount");
		e.addSrcField("amountandtax");
		e.addSrcField("discountamount");
		e.addSrcField("discountrate");
		e.addSrcField("discounttype");
		e.addSrcField("taxamount");
	}

	@Override
	public void afterGetSourceData(AfterGetSourceDataEventArgs e) {

		// With kit sales off, source rows keep their queried values and pass through unchanged.
		if (!KitSalesHelper.isKitSale()) {
			return;
		}
		List<DynamicObject> sourceRows = e.getSourceRows();
		Map<String, DynamicProperty> fldProperties = e.getFldProperties();
		// Rows are changed in place, never removed, so the number of source rows stays the same.
		Iterator<DynamicObject> iterator = sourceRows.iterator();
		while (iterator.hasNext()) {
			DynamicObject sourceRow = iterator.next();
			String productType = sourceRow.getString(fldProperties.get("producttype"));
			String priceModel = sourceRow.getString(fldProperties.get("pricemodel"));
			// Bill id and entry id name the sales order entry whose kit structure is expanded.
			Long billId = sourceRow.getLong(fldProperties.get("id"));
			Long billEntryId = sourceRow.getLong(fldProperties.get("billentry.id"));

			// Only a kit-parent row with child pricing is changed; every other row keeps its own
			// queried amounts.
			if (ProductTypeEnum.KITPARENT.getValue().equals(productType)
					&& PriceModelEnum.CHILD.getValue().equals(priceModel)) {
				// 展开结构
				KitStructureResultInfo resultInfo = KitSalesHelper.expandKitStructure("sm_salorder",
						billId, billEntryId, BigDecimal.ZERO);
				// Expansion counts only when its status is exactly "SUCCESS"; any other result, or
				// a null result, leaves the row as queried.
				if (resultInfo != null && "SUCCESS".equals(resultInfo.getStatus())) {
					KitStructureParentInfo parentInfo = resultInfo.getParent();
					if (parentInfo != null) {
						sourceRow.set(fldProperties.get("price"), parentInfo.getPrice());
						sourceRow.set(fldProperties.get("priceandtax"), parentInfo.getPriceAndTax());
						sourceRow.set(fldProperties.get("amount"), parentInfo.getAmount());
						sourceRow.set(fldProperties.get("curamount"), parentInfo.getCurAmount());
						sourceRow.set(fldProperties.get("amountandtax"), parentInfo.getAmountAndTax());
						sourceRow.set(fldProperties.get("taxamount"), parentInfo.getTaxAmount());
						// Discount fields change only for a nonzero discount amount; e.g. a parent
						// discount of 0 or null keeps the source row's own discount amount, rate
						// and type.
						if (parentInfo.getDiscountAmount() != null
								&& parentInfo.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0) {
							sourceRow.set(fldProperties.get("discountamount"),
									parentInfo.getDiscountAmount());
							sourceRow.set(fldProperties.get("discountrate"),
									parentInfo.getDiscountRate());
							// A carried-over discount is always marked with the unit-discount
							// type, whatever type the source row had.
							sourceRow.set(fldProperties.get("discounttype"),
									DiscountTypeEnum.UNITDIS.getValue());
						}
					}
				}
			}
		}
	}
}

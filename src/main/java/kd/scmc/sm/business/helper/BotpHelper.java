package kd.scmc.sm.business.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.scmc.sm.business.pojo.ReturnResultInfo;

/**
 * 下推: generates target bills from source entry rows through a conversion rule (BOTP) and runs the
 * target operation on them.
 */
public class BotpHelper {

    private BotpHelper() {
    }

    /**
     * Pushes the source entry rows (entry id → bill id) through the rule, which must lead from
     * srcEntity's srcEntryKey to targetEntity, and runs targetOpKey ("save") on the targets. The
     * success list holds the target ids with returnTargetIds, else the target bills. option: the
     * target operation's options (save needs none).
     */
    public static ReturnResultInfo botpGenerateTargetBill(Map<Long, Long> srcEntryIdToBillId, String ruleId,
            String srcEntity, String srcEntryKey, String targetEntity, String targetOpKey, OperateOption option,
            boolean returnTargetIds) {
        ReturnResultInfo result = new ReturnResultInfo();
        try {
            JSONObject rule = ConvertServiceHelper.getRule(ruleId);
            if (!srcEntity.equals(rule.getString("source")) || !srcEntryKey.equals(rule.getString("sourceEntry"))
                    || !targetEntity.equals(rule.getString("target"))) {
                result.setMessage(String.format(ResManager.loadKDString("转换规则%1$s不是从%2$s到%3$s的规则。",
                        "BotpHelper_0", "scmc-sm-business"), ruleId, srcEntity, targetEntity));
                return result;
            }
            List<DynamicObject> targets = ConvertServiceHelper.push(ruleId,
                    new LinkedHashSet<>(srcEntryIdToBillId.values()), srcEntryIdToBillId.keySet());
            if (targets.isEmpty()) {
                result.setMessage(ResManager.loadKDString("没有可下推的数据。", "BotpHelper_1", "scmc-sm-business"));
                return result;
            }
            if (!"save".equals(targetOpKey)) {
                result.setMessage(String.format(ResManager.loadKDString("目标单不支持操作%s。", "BotpHelper_2",
                        "scmc-sm-business"), targetOpKey));
                return result;
            }
            for (DynamicObject target : ConvertServiceHelper.saveTargets(ruleId, targets)) {
                result.getSuccessList().add(returnTargetIds ? target.getPkValue() : target);
            }
            result.setSuccess(true);
        } catch (RuntimeException e) {
            result.setMessage(e.getMessage());
            result.setDetailMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }
}

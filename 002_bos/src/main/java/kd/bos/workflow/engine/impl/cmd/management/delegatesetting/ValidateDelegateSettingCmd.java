/*
 * Validates a delegate setting before it is saved, and throws KDBizException when it would make a
 * mutual delegation or a delegation ring. Missing assignor or trustee ids are first taken from the
 * stored setting with id curDelegateId. The two user names are then resolved for the error
 * messages. The mutual check runs first, as one existence query; the ring check follows by
 * walking, through repeated queries, up the chain of settings that delegate to the new assignor.
 */
package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 验证用户授权是否存在互委托或者委托链。 互委托：如果委托人A和被委托人B存在委托授权，则不能创建B委托A授权。
 * 委托链：如资源中心委托信息中心，信息中心委托PMP，则不能创建PMP委托资源中心。
 */
public class ValidateDelegateSettingCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = -4292608078750456392L;
    /**
     * Id of the setting being checked; it is used to fill missing ids and is excluded from the
     * mutual query, so an edited setting never matches itself.
     */
    private Long curDelegateId;
    private Long assignorId;
    private Long trusteeId;
    private static final String ASSIGNORNAME = "assignorName";
    private static final String TRUSTEENAME = "trusteeName";

    public ValidateDelegateSettingCmd(Long curDelegateId, Long assignorId, Long trusteeId) {
        this.assignorId = assignorId;
        this.trusteeId = trusteeId;
        this.curDelegateId = curDelegateId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Both ids are replaced when either one is empty; if no stored setting is found, the ids
        // stay as passed.
        if (WfUtils.isEmpty(assignorId) || WfUtils.isEmpty(trusteeId)) {
            DelegateSettingEntity delegateSetting = commandContext.getDelegateSettingEntityManager()
                    .findById(curDelegateId);
            if (delegateSetting != null) {
                assignorId = delegateSetting.getAssignorId();
                trusteeId = delegateSetting.getTrusteeId();
            }
        }
        // When the name lookup returns nothing, the map is empty and both names are null in the
        // error messages.
        Map<String, String> assignorAndTrusteeName = getAssignorAndTrusteeName(assignorId, trusteeId);
        String assignorName = assignorAndTrusteeName.get(ASSIGNORNAME);
        String trusteeName = assignorAndTrusteeName.get(TRUSTEENAME);

        // 互委托
        if (this.isMutualDelegateCmd(curDelegateId, assignorId, trusteeId)) {
            throw new KDBizException(WFErrorCode.existsMutualDelegateError(assignorName, trusteeName));
        }

        // A direct reverse setting is already rejected above, so this check looks for longer
        // chains that end at the new trustee.
        Boolean isPrincipalRing = isPrincipalRing(commandContext, assignorId, trusteeId);
        // 委托环
        if (isPrincipalRing) {
            throw new KDBizException(WFErrorCode.existsDelegateRingError(assignorName, trusteeName));
        }
        return null;
    }

    /**
     * 是否存在互委托
     * 
     * @param curDelegateId
     * @param assignorId
     * @param trusteeId
     */
    private boolean isMutualDelegateCmd(Long curDelegateId, Long assignorId, Long trusteeId) {
        // Matches active settings, with status '1', that go the opposite way: trustee as assignor
        // and assignor as trustee. For a new A→B, an existing active B→A makes this return true.
        QFilter filter1 = new QFilter("id", "!=", curDelegateId);
        QFilter filter2 = new QFilter("status", "=", '1');
        QFilter filter3 = new QFilter("assignorid", "=", trusteeId);
        QFilter filter4 = new QFilter("trusteeid", "=", assignorId);
        QFilter[] filters = new QFilter[] { filter1, filter2, filter3, filter4 };
        return QueryServiceHelper.exists("wf_delegatesetting", filters);
    }

    /**
     * 根据委托人和被委托人的id生成委托人姓名和被委托人姓名的map
     * 
     * @param assignorId
     * @param trusteeId
     */
    private static Map<String, String> getAssignorAndTrusteeName(Long assignorId, Long trusteeId) {
        Map<String, String> assignorAndTrustee = new HashMap<>(2);
        List<Long> userIds = new ArrayList<>(2);
        userIds.add(assignorId);
        userIds.add(trusteeId);
        String usersName = WfUtils.getUsersName(userIds);
        // An empty result returns an empty map, not one holding empty strings.
        if (WfUtils.isEmpty(usersName)) {
            return assignorAndTrustee;
        } else {
            // The first comma-separated name becomes the assignor and the second the trustee; a
            // missing part becomes an empty string. For the result "X,Y", assignor is X and
            // trustee is Y.
            String[] names = usersName.split(",");
            String assignor = "";
            String trustee = "";
            if (names.length > 0) {
                assignor = names[0];
            }
            if (names.length > 1) {
                trustee = names[1];
            }
            assignorAndTrustee.put(ASSIGNORNAME, assignor);
            assignorAndTrustee.put(TRUSTEENAME, trustee);
            return assignorAndTrustee;
        }

    }

    /**
     * 是否存在委托环
     * 
     * @param commandContext
     * @param origAssignorId
     * @param origTrusteeId
     */
    private Boolean isPrincipalRing(CommandContext commandContext, final Long origAssignorId, final Long origTrusteeId) {
        Boolean isDelegateRing = Boolean.FALSE;
        QFilter filter1 = new QFilter("status", "=", '1');
        QFilter filter2 = new QFilter("trusteeid", "=", origAssignorId);
        QFilter[] filters = new QFilter[] { filter1, filter2 };
        // Finds the active settings whose trustee is the new assignor, and then walks the chain
        // upward from each of their assignors.
        List<DelegateSettingEntity> delegateEntities = commandContext.getDelegateSettingEntityManager().findByQueryFilters(filters, "assignorid", null);
        for (DelegateSettingEntity delegateEntity : delegateEntities) {
            isDelegateRing = isDelegateRing(commandContext, origAssignorId, origTrusteeId, delegateEntity.getAssignorId(), isDelegateRing);
        }
        return isDelegateRing;
    }

    // 沿委托链向上递归查找，链上出现原被委托人即构成委托环
    private Boolean isDelegateRing(CommandContext commandContext, final Long origAssignorId, final Long origTrusteeId, final Long assignorId, Boolean isDelegateRing) {
        QFilter filter1 = new QFilter("status", "=", '1');
        QFilter filter2 = new QFilter("trusteeid", "=", assignorId);
        QFilter[] filters = new QFilter[] { filter1, filter2 };
        List<DelegateSettingEntity> entities = commandContext.getDelegateSettingEntityManager().findByQueryFilters(filters, "assignorid", null);
        for (DelegateSettingEntity entity : entities) {
            // Stops scanning the current level on the first match; since the flag is passed down
            // and returned, a true value is never reset to false.
            if (origTrusteeId.equals(entity.getAssignorId())) {
                isDelegateRing = Boolean.TRUE;
                break;
            }
            // Goes one step further up the chain, from this setting's assignor; each level runs
            // one more query.
            isDelegateRing = isDelegateRing(commandContext, origAssignorId, origTrusteeId, entity.getAssignorId(), isDelegateRing);
        }
        return isDelegateRing;
    }
}

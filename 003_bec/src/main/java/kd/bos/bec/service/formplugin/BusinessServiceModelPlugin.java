/*
 * Edits a service definition. On save, it checks that the service number starts with a letter,
 * uses only letters, digits, underscores or dots, and has no more than 80 characters; an invalid
 * number cancels the save with a tip. After data is bound, it looks up the stored service with the
 * same number and disables the save button for services flagged as inner. It also sets the caption
 * of the config picker and turns off the new button for one particular service number.
 */
package kd.bos.bec.service.formplugin;

import java.util.EventObject;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessServiceModelPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    public static final String SERVICE = "service";
    public static final String CONFIG = "config";
    public static final String NUMBER = "number";
    public static final String BARNEW = "barnew";
    public static final String KEY = "config";
    public static final String INNERSERVICE = "innerservice";
    // 服务编码校验规则
    public static final String PROCESS_NUMBER_REGULAR = "^[A-Za-z][A-Za-z0-9_.]*$";
    @Override
    public void click(EventObject evt) {
        String operNumber = (String)this.getModel().getValue(NUMBER);
        // Only the service numbered "customExeOperation" has its new button disabled, and only
        // when a click event reaches this plugin.
        if ("customExeOperation".equals(operNumber)) {
            this.getView().setEnable(false, BARNEW);
        }
    }
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit fieldEdit = this.getView().getControl(CONFIG);
        fieldEdit.addBeforeF7SelectListener(this);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Sets the caption of the F7 selection form opened from the config field.
        e.getFormShowParameter().setCaption(ResManager.loadKDString("服务定义","BusinessServiceModelPlugin_0", "bos-bec-formplugin"));
    }

    /**
     * 验证服务编码是否通过
     */
    public boolean matchPattern(String patternStr, String value) {
        // The pattern is anchored with ^ and $, so find succeeds only when the whole value
        // matches; for example, "a1_b.c" passes, while "1abc" and "a-b" fail.
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            return true;
        }
        return false;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Validation runs only for the Save operation; other operations pass through unchecked.
        if (args.getSource() instanceof Save) {
            String number = getModel().getValue(NUMBER) == null ? null : getModel().getValue(NUMBER).toString();
            //只在保存时验证服务编码
            if (number == null || !(matchPattern(PROCESS_NUMBER_REGULAR, number))) {
                this.getView().showTipNotification(ResManager.loadKDString("服务编码请使用字母、数字、下划线或点的组合方式，且必须以字母开头。", "BusinessServiceModelPlugin_1", "bos-bec-formplugin"));
                args.setCancel(true);
            }else if(number.length()>80){
                this.getView().showTipNotification(ResManager.loadKDString("服务编码长度不能超过80个字符。", "BusinessServiceModelPlugin_2", "bos-bec-formplugin"));
                args.setCancel(true);
            }
        }
    }



    public void afterBindData(EventObject e){
            String number = (String)this.getModel().getValue(NUMBER);
            // A blank number skips the lookup, so the save button keeps its default state.
            if (StringUtil.isNotBlank(number)) {
                QFilter qFilter = new QFilter(NUMBER, "=", number);
                // Loads only the innerservice flag of the stored service with this number and uses
                // the first record; a true flag disables saving.
                DynamicObject[] dyns = BusinessDataServiceHelper.load("evt_service", INNERSERVICE, new QFilter[]{qFilter});
                boolean innerservice = (boolean)dyns[0].get(INNERSERVICE);
                this.getView().setEnable(!innerservice,"btnsave");
            }
    }
}

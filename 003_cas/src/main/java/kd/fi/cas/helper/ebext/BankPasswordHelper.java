/*
 * Validates a new bank-enterprise password typed into a form and, if it passes, hashes it and
 * saves it on the user's cas_banketppwd record. For "reset" or "update" it first checks the login
 * password or the old bank password. It then checks the new password and its confirmation for
 * blankness, whitespace, non-ASCII text, equality and length. When the bei017 parameter is on, it
 * also applies the complexity rules and the recent-history comparison in verifyPwdByStrategy. Each
 * failure shows a field tip and stops; success appends the hash to a comma-separated history
 * capped at ten, saves the record, returns a flag to the parent view and closes it.
 */
package kd.fi.cas.helper.ebext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.RegexMatchUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.EncryptUtils;
import kd.bos.util.PasswordEncryptUtil;
import kd.fi.cas.util.EmptyUtil;

public class BankPasswordHelper {

    /**
     * Loads the single cas_banketppwd record whose user field equals the id. It serves both as the
     * record to update and as the source of the old password and history.
     */
    public static DynamicObject getBankPasswordById(Long userId) {
        QFilter[] qFilters = {new QFilter("user", "=", userId)};
        return BusinessDataServiceHelper.loadSingle("cas_banketppwd", qFilters);
    }
    /**
     * bizType "reset" verifies the login password, "update" verifies the old bank password, and
     * any other value creates a new record. The method returns at the first failed check, so only
     * a run that passes every check saves and closes the view.
     */
    public static void checkBankPassword(IDataModel model, IFormView view, Long userId, String bizType) {
        boolean isReset = "reset".equals(bizType);
        boolean isUpdate = "update".equals(bizType);
        // 当重置和修改时，需要重新验证原密码
        if (isReset || isUpdate) {
            // The tip on the checked field is cleared before verifying, so an earlier error does
            // not stay visible after a correct retry.
            String pagPwdProp = isReset ?  "loginpasswd" : "oldpasswd";
            showFieldTips(view, pagPwdProp, "", true);
            Object inputPassWd = model.getValue(pagPwdProp);
            // 验证原密码，如果不匹配返回提示
            if (!verifyPassword(userId, inputPassWd, bizType)) {
                String msg = isReset ?
                        ResManager.loadKDString("登录密码错误，请重新输入。", "BankPasswordSettingPlugin_7", "fi-cas-formplugin") :
                        ResManager.loadKDString("旧密码错误，请重新输入。", "BankPasswordSettingPlugin_8", "fi-cas-formplugin");
                showFieldTips(view, pagPwdProp, msg, false);
                return;
            }
        }
        // 清空新密码及确认新密码提示
        showFieldTips(view, "newpsw", "", true);
        showFieldTips(view, "newpswrepead", "", true);
        Object newPsw = model.getValue("newpsw");
        Object newPswRepead = model.getValue("newpswrepead");
        String pattern;
        int minLength;
        if (StringUtils.isNotBlank(newPsw)) {
            pattern = "\\s{1,}";
            String strNewPsw = newPsw.toString();
            // Splitting on whitespace runs catches inner and leading spaces: "ab cd" gives two
            // parts and "  ab" gives ["", "ab"]. Trailing spaces are dropped by split, so the trim
            // comparison below is what rejects them.
            String[] split = strNewPsw.split(pattern);
            // 密码中间或首尾含有空格均视为非法，StringUtils.isNotBlank()不验证首尾空格
            if (split.length <= 1 && strNewPsw.equals(strNewPsw.trim())) {
                // Password rules come from the bei app's parameter group "08" for the root org,
                // read from cache.
                String appId = AppMetadataCache.getAppInfo("bei").getId();
                Map<String, Object> params = SystemParamServiceHelper
                        .loadAppParameterFromCache(new AppParam(appId, "08", Long.valueOf(OrgUnitServiceHelper.getRootOrgId()), Long.valueOf(0)));
                // 是否复杂度强规则校验
                boolean bei017 = (boolean) params.getOrDefault("bei017", false);
                // 倘若启用了强度校验,则以强度规则长度为准，倘若未启用，则最短长度为“6”
                minLength = 6;
                // With strong rules on and bei022 = 8 the accepted length is 8 to 20; otherwise it
                // is 6 to 20.
                if (bei017) {
                    minLength = (int) params.getOrDefault("bei022", 6);
                }
                pattern = "[^\\x00-\\xff]{1,}";
                if (Pattern.matches(pattern, strNewPsw)) {
                    showFieldTips(view, "newpsw", ResManager.loadKDString("不能含有空格，中文，非法符号",
                            "BankPasswordSettingPlugin_0", "fi-cas-formplugin"), false);
                } else if (!StringUtils.isNotBlank(newPswRepead)) {
                    showFieldTips(view, "newpswrepead", ResManager.loadKDString("请确认密码",
                            "BankPasswordSettingPlugin_1", "fi-cas-formplugin"), false);
                } else if (StringUtils.isNotBlank(newPswRepead) && !StringUtils.equals(strNewPsw, newPswRepead.toString())) {
                    showFieldTips(view, "newpswrepead", ResManager.loadKDString("两次输入的新密码不相同",
                            "BankPasswordSettingPlugin_2", "fi-cas-formplugin"), false);
                } else if (newPsw.toString().length() >= minLength && newPsw.toString().length() <= 20) {
                    // 普通校验通过进行强度校验，再进行保存密码逻辑
                    DynamicObject bankEtpPwd = BusinessDataServiceHelper.newDynamicObject("cas_banketppwd");
                    // A new password gets a fresh record with empty history. Reset and update load
                    // the existing record instead, so its history is kept and the save updates
                    // that record.
                    String pswhisstr = "";
                    if (isReset || isUpdate) {
                        bankEtpPwd = BankPasswordHelper.getBankPasswordById(userId);
                        pswhisstr = bankEtpPwd.getString("pswhisstr");
                    }
                    // 是否复杂度强规则校验
                    boolean isPwdStrateg = true;
                    if (bei017) {
                        // verifyPwdByStrategy shows its own tip on failure; a false result skips
                        // saving.
                        isPwdStrateg = verifyPwdByStrategy(view, params, strNewPsw, pswhisstr);
                    }
                    if (isPwdStrateg) {
                        // 加密密码
                        String newPswStr = PasswordEncryptUtil.getEncryptePasswordWithSalt(strNewPsw);
                        // 存储历史密码（最多存储十个）
                        List<String> pswHisList = new ArrayList<>(16);
                        // 历史密码为以","分隔的字符串，不为空时转换成List
                        if (!StringUtils.isEmpty(pswhisstr) && !" ".equals(pswhisstr)) {
                            // The history is a comma-joined list of hashes. A value of a single
                            // space is treated as empty.
                            pswHisList = new ArrayList<>(Arrays.asList(pswhisstr.split(",")));
                        }
                        // 历史密码存满了删除最先存入的旧密码
                        if (pswHisList.size() >= 10) {
                            // Only the oldest entry is dropped. For example, h1..h10 plus new h11
                            // becomes h2..h11, which keeps at most ten entries.
                            pswHisList.remove(0);
                        }
                        // 添加现有密码
                        pswHisList.add(newPswStr);
                        // 重置历史密码串
                        pswhisstr = String.join(",", pswHisList);
                        // The stored value is the salted hash, never the plain text, and the
                        // effective date restarts at the save time.
                        bankEtpPwd.set("password", newPswStr);
                        bankEtpPwd.set("modifytime", new Date());
                        bankEtpPwd.set("modifierid", userId);
                        bankEtpPwd.set("pswhisstr", pswhisstr);
                        bankEtpPwd.set("psweffectivedate", new Date());
                        // Owner and creation fields are set only on a new record. The inputs are
                        // disabled and the buttons hidden so the form cannot submit again.
                        if (!isReset && !isUpdate) {
                            bankEtpPwd.set("user", userId);
                            bankEtpPwd.set("createtime", new Date());
                            bankEtpPwd.set("creatorid", userId);
                            view.setEnable(Boolean.FALSE, new String[]{"newpsw", "newpswrepead"});
                            view.setVisible(Boolean.FALSE, new String[]{"btncancel", "btnok"});
                        }
                        SaveServiceHelper.save(new DynamicObject[]{bankEtpPwd});
                        // 保存成功，返回结果给父页面并关闭
                        Map<String, Object> resultMap = new HashMap<>(6);
                        if (!isReset && !isUpdate) {
                            // The parent tells a first-time setup ("initpass") apart from a reset
                            // or update ("resetsuccess").
                            resultMap.put("initpass", "1");
                        }else {
                            resultMap.put("resetsuccess", "1");
                        }
                        view.returnDataToParent(resultMap);
                        view.close();
                    }
                } else {
                    // minLength is filled into the message, for example "6~20".
                    showFieldTips(view, "newpsw", ResManager.loadKDString("密码长度应为%s~20位。",
                            "BankPasswordSettingPlugin_5", "fi-cas-formplugin", minLength), false);
                }
            } else {
                // Reached when the new password has whitespace inside it or at either end.
                showFieldTips(view, "newpsw", ResManager.loadKDString("不能含有空格，中文，非法符号",
                        "BankPasswordSettingPlugin_0", "fi-cas-formplugin"), false);
            }
        } else {
            showFieldTips(view, "newpsw", ResManager.loadKDString("请填写密码",
                    "BankPasswordSettingPlugin_4", "fi-cas-formplugin"), false);
        }
    }
    /**
     * 按参数校验新密码复杂度，并检查是否与最近几次历史密码相同
     */
    private static boolean verifyPwdByStrategy(IFormView view, Map<String, Object> params, String password, String pswhisstr) {
        String regEx;
        // flag collects failures from every enabled rule, and tip lists every enabled character
        // class, not only the failed ones. A single message therefore states the full requirement.
        boolean flag = true;
        boolean bei018;
        boolean bei019;
        boolean bei020;
        boolean bei021;
        StringBuilder tip = new StringBuilder();
        StringBuilder tipMsg = new StringBuilder(ResManager.loadKDString("需要包含", "BankPasswordHelper_0", "fi-cas-common"));
        // 数字
        bei018 = (boolean) params.getOrDefault("bei018", true);
        if (bei018) {
            regEx = "[0-9]";
            if (!RegexMatchUtils.regexMatch(regEx, password)) {
                flag = false;
            }
            tip.append(ResManager.loadKDString("数字", "BankPasswordHelper_1", "fi-cas-common")).append("、");
        }
        // 字母bei019 bei020（大小写）
        bei019 = (boolean) params.getOrDefault("bei019", true);
        bei020 = (boolean) params.getOrDefault("bei020", true);
        // bei019 alone requires any letter. When bei020 is on, the mixed-case rule replaces it, so
        // "letters" appears only once in the tip.
        if (bei019 && !bei020) {
            regEx = "[A-Za-z]";
            if (!RegexMatchUtils.regexMatch(regEx, password)) {
                flag = false;
            }
            tip.append(ResManager.loadKDString("字母", "BankPasswordHelper_3", "fi-cas-common")).append("、");
        }
        if (bei020) {
            String regExLowerLetter = ".*?[a-z]+.*?";
            String regExUpLetter = ".*?[A-Z]+.*?";
            // Both a lowercase and an uppercase letter must be present.
            if (!(RegexMatchUtils.regexMatch(regExLowerLetter, password) && RegexMatchUtils.regexMatch(regExUpLetter, password))) {
                flag = false;
            }
            tip.append(ResManager.loadKDString("大小写字母", "BankPasswordHelper_2", "fi-cas-common")).append("、");
        }
        // 特殊字符（符号）
        bei021 = (boolean) params.getOrDefault("bei021", true);
        if (bei021) {
            // The set covers ASCII punctuation and full-width punctuation.
            regEx = "[`~!@#$%^&*()_+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
            if (!RegexMatchUtils.regexMatch(regEx, password)) {
                flag = false;
            }
            tip.append(ResManager.loadKDString("特殊字符", "BankPasswordHelper_4", "fi-cas-common")).append("、");
        }
        // tip is non-empty only when at least one rule was enabled, so a message is never built
        // from the prefix alone.
        if (!flag && tip.length() > 0) {
            tipMsg.append(tip);
            if (tipMsg.length() > 0) {
                // Cuts the trailing "、" left after the last class and adds the end symbol. For
                // example, "需要包含数字、特殊字符、" becomes "需要包含数字、特殊字符。".
                String msg = tipMsg.substring(0, tipMsg.length() - 1) + LoginUtils.getEndSymbol("。");
                showFieldTips(view, "newpsw", msg, false);
                return false;
            }
        }
        // 与前几次密码比较,看是否相同
        int bei025 = (int) params.getOrDefault("bei025", 1);
        if (bei025 > 0 && EmptyUtil.isNoEmpty(pswhisstr)) {
            String[] pswHisStrs = pswhisstr.split(",");
            for (int i = 0; i < Math.min(bei025,pswHisStrs.length); i++) {
                // The walk starts from the newest entry at the end. With three entries and bei025
                // = 2, it checks indexes 2 and 1.
                String historicalPassword = pswHisStrs[pswHisStrs.length - 1 - i];
                // 验证新密码是否与历史密码相同
                if(PasswordEncryptUtil.checkPassword(password, historicalPassword)){
                    showFieldTips(view, "newpsw", ResManager.loadKDString("新密码不能与前%s次旧密码相同。", "BankPasswordHelper_5", "fi-cas-common",bei025), false);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 验证用户密码（重置时验证登录密码，修改时验证原银企密码）
     */
    private static boolean verifyPassword(Long userId, Object inputPassWd, String bizType) {
        DynamicObject info;
        // Reset checks against the password on the bos_user record; update checks against the bank
        // password record.
        if ("reset".equals(bizType)) {
            info = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        }else {
            info = BankPasswordHelper.getBankPasswordById(userId);
        }
        // A blank input always fails verification.
        if (StringUtils.isNotBlank(inputPassWd)) {
            // Two stored forms are accepted: the unsalted encryptPSW value, and a salted hash
            // checked with the user's salt. A match on either passes.
            String oldPswStr = EncryptUtils.encryptPSW(inputPassWd.toString());
            String dbPsw = info.getString("password");
            if (oldPswStr.equals(dbPsw)) {
                return true;
            } else if (PasswordEncryptUtil.checkPasswordWithSalt(LoginUtils.getCorrectUserIDSalt(String.valueOf(userId)), inputPassWd.toString(), dbPsw)) {
                return true;
            }
        }
        return false;
    }


    /**
     * isHidden is passed as the success flag. With empty text and true it clears a field's tip;
     * with false it shows the text as an error.
     */
    private static void showFieldTips(IFormView view, String field, String tips, boolean isHidden) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setFieldKey(field);
        LocaleString ls = new LocaleString(tips);
        fieldTip.setTip(ls.getLocaleValue());
        fieldTip.setSuccess(isHidden);
        view.showFieldTip(fieldTip);
    }
}

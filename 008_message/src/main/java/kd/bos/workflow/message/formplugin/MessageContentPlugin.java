/*
 * Shows a stored workflow message's content in an HTML control and, when the message has a content
 * URL, a button that opens the form, list, bill or report that URL names. afterCreateNewData loads
 * the message by the "pkId" custom parameter. For one message type it appends a detail link. It
 * then filters the content against a tag/attribute whitelist and a link whitelist, escaping all of
 * it when a check fails. Next it turns newlines into <br/> and keeps the URL in the page cache.
 * click reads the cached URL back, and showContentPage parses its query string and shows the
 * target page. A page id per message, user and root page is kept in the view's IPageCache service,
 * so a repeated click brings back the open tab instead of opening a new one.
 */
package kd.bos.workflow.message.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.message.service.util.MessageHtmlTagsWhiteList;

import org.apache.commons.lang.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MessageContentPlugin extends AbstractFormPlugin implements ItemClickListener
{
    private static Log logger = LogFactory.getLog(MessageContentPlugin.class);

    private static final String CONTENT = "content";
    private static final String CONTENTURL = "contenturl";
    private static final String MESSAGEENTITY = "wf_msg_message";
    private static final String DEADLETTERJOB = "wf_deadletterjob";

    /**
     * Target key given to every opened page's open style.
     */
    private static final String TABKEY = "_submaintab_";
    /**
     * Query-string key whose value names the form to open; showContentPage refuses the URL when it
     * is empty.
     */
    private static final String FROMID = "formId";
    private static final String CAPTION = "caption";
    private static final String OPERATIONSTATUS = "operationStatus";
    /**
     * Accepted values of the operationStatus query parameter; bills map all five, plain forms only
     * view, edit and addnew.
     */
    private static final String VIEW = "view";
    private static final String EDIT = "edit";
    private static final String ADDNEW = "addnew";
    private static final String AUDIT = "audit";
    private static final String SUBMIT = "submit";

    private static final String OPENSTYLE = "openStyle";

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // Clicks on the content URL button reach click(EventObject) below.
        Button btnUrl = this.getControl(CONTENTURL);
        btnUrl.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        // The button is hidden first so that the early return for a missing message leaves it
        // hidden.
        getView().setVisible(Boolean.FALSE, new String[]{CONTENTURL});
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        DynamicObject msgData = null;
        try
        {
            // A load failure is only logged, so it falls through to the same "not found" message
            // as a missing record.
            msgData = BusinessDataServiceHelper.loadSingle(map.get("pkId"), MESSAGEENTITY);
        }
        catch (Exception ex)
        {
            logger.info(
                    String.format("MessageContentPlugin,load dynamicObject id [%s] is error: %s",
                            map.get("pkId"), ex.getMessage()));
        }
        // With no record the HTML control is left empty and the button stays hidden.
        if (msgData == null)
        {
            getView().showMessage(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。",
                    "MessageContentPlugin_1", "bos-wf-message"));
            return;
        }
        Html html = getView().getControl(CONTENT);
        /**
         * 系统公告：配置了链接时在消息内容后追加“查看详情”链接
         */
        String messageContent = msgData.getLocaleString("content").getLocaleValue();
        // Only messages whose type id equals this constant read the "systemNotice" map from the
        // JSON config and may get an extra link.
        if (1223746113903789056L == msgData.getLong("type"))
        {
            String config = msgData.getString("config");
            Map<String, Object> configMap = SerializationUtils.fromJsonString(config,
                    Map.class);
            if (!configMap.isEmpty() && StringUtils.isNotBlank(configMap.get("systemNotice")))
            {
                Map<String, Object> systemNotice = (Map) configMap.get("systemNotice");
                if (StringUtils.isNotBlank(systemNotice.get("url")))
                {
                    String url = (String) systemNotice.get("url");
                    logger.info("messageContent url is : " + url);
                    // With content "Hello" and url "u" the result is "Hello<a href='u'
                    // target='_blank'>" plus the localized link text and "</a>". That anchor then
                    // goes through the filtering below like any other markup, so a url outside the
                    // link whitelist is stripped or causes the whole content to be escaped.
                    messageContent = new StringBuilder(messageContent).append("<a href='")
                            .append(url).append("' target='_blank'>")
                            .append(ResManager.loadKDString("查看详情", "MessageContentPlugin_2",
                                    "bos-wf-message"))
                            .append("</a>").toString();
                }
            }
        }
        logger.info("messageContent is : " + messageContent);

        /**
         * 消息内容 安全性校验 白名单校验方式
         */
        //消息内容，过滤部分标签和属性
        String content = filterMessageCentent(messageContent);

        /**
         * 处理换行符为<br/>标签 优化消息内容中的多处换行展示不出来的问题
         */
        //消息内容，不包含table标签；（如果包含table标签则不做处理）
        if (!content.contains("</table>"))
        {
            //替换消息内容中的换行符
            Pattern pattern = Pattern.compile("(\r\n|\n)");
            Matcher matcher = pattern.matcher(content);
            if (matcher.find())
            {
                // "a\r\nb\nc" becomes "a<br/>b<br/>c"; \r\n is tried first in the alternation, so
                // no stray \r is left.
                content = matcher.replaceAll("<br/>");
            }
        }
        html.setConent(content);
        //如果有url，显示进入细览页面的按钮。
        String contentUrl = msgData.getString("contenturl");
        if (StringUtils.isNotEmpty(contentUrl))
        {
            // The URL is parsed here only to decide whether the button is shown; the same parsing
            // runs again on click.
            Map<String, Object> paramMap = parseUrlParams(contentUrl);
            String formId = (String) paramMap.get(FROMID);
            // For dead-letter-job URLs the button appears only while that job record still exists.
            // A missing or non-numeric pkId in the URL makes Long.parseLong throw here.
            if (formId != null && DEADLETTERJOB.equalsIgnoreCase(formId))
            {
                Long deadletterJobId = Long.parseLong((String) paramMap.get("pkId"));
                boolean deadLetterJobIsExist = QueryServiceHelper.exists(DEADLETTERJOB,
                        deadletterJobId);
                if (deadLetterJobIsExist)
                {
                    // The URL is cached because click has no other way to reach the loaded
                    // message.
                    getPageCache().put(CONTENTURL, contentUrl);
                    getView().setVisible(Boolean.TRUE, new String[]{CONTENTURL});
                }
                else
                {
                    getView().setVisible(Boolean.FALSE, new String[]{CONTENTURL});
                }
            }
            else
            {
                getPageCache().put(CONTENTURL, contentUrl);
                getView().setVisible(Boolean.TRUE, new String[]{CONTENTURL});
            }
        }
        else
        {
            getView().setVisible(Boolean.FALSE, new String[]{CONTENTURL});
        }
    }

    /**
     * 消息内容过滤，不通过白名单校验时整体转义
     */
    private String filterMessageCentent(String content)
    {
        String htmlContent = isNeedSanitizeHtml(content);
        if (StringUtils.isBlank(htmlContent))
        {
            htmlContent = StringEscapeUtils.escapeHtml(content);
        }
        return htmlContent;
    }

    /**
     * 对消息主体中包含的html标签进行校验，存在不符合规则的标签或属性时返回null
     * <p>
     * 校验规则：
     * (1) 标签必须置于白名单中
     * (2) 标签属性必须置于白名单中
     * (3) 不允许on事件属性；不在白名单内的链接会被剔除
     */
    private String isNeedSanitizeHtml(String content)
    {
        // Maps each allowed tag name to a string of its allowed attribute names.
        Map<String, String> htmlTagsWhiteList = MessageHtmlTagsWhiteList.getWhitelist();
        String htmlContent = content;
        try
        {
            if (content.contains("<") && content.contains(">"))
            {
                Document doc = Jsoup.parse(content);
                Elements elems = doc.getAllElements();
                for (int i = 0; i < elems.size(); i++)
                {
                    String tagName = elems.get(i).tagName();
                    // Jsoup wraps any fragment in a document root with html, head and body
                    // elements; they are skipped so the wrapper itself is not rejected.
                    if ("#root".equals(tagName)
                            || "html".equals(tagName)
                            || "head".equals(tagName)
                            || "body".equals(tagName))
                        continue;
                    if (StringUtils.isNotBlank(tagName)) //有些标签为空，非法的
                    {
                        // 标签校验
                        if (htmlTagsWhiteList.containsKey(tagName))
                        {
                            String tagProperty = htmlTagsWhiteList.get(tagName);
                            Attributes attributes = elems.get(i).attributes();
                            List<Attribute> attributeList = attributes.asList();
                            for (int j = attributeList.size() - 1; j >= 0; j--)
                            {
                                Attribute attribute = attributeList.get(j);
                                // Attribute names are tested with String.contains against the
                                // tag's whitelist string, a substring test. "style" is accepted on
                                // every whitelisted tag.
                                if (tagProperty.contains(attribute.getKey())
                                        || StringUtils.equals(attribute.getKey(), "style"))
                                {
                                    //消息内容中的<a href='url'>.如果链接不在白名单内。剔除该链接但保留标签文本
                                    if ("href".equals(attribute.getKey()) && "a".equals(tagName)
                                            && !isURLWhiteList(attribute.getValue()))
                                    {
                                        logger.info("nodisable url is : " + attribute.getValue());
                                        Pattern pattern = Pattern.compile(
                                                "href=(\\s*)(\"|')" + Pattern.quote(attribute.getValue()) + "(\\s*)(\"|')");
                                        Matcher matcher = pattern.matcher(htmlContent);
                                        htmlContent = matcher.replaceAll("");
                                    }
                                }
                                else
                                {
                                    return null;
                                }
                                //标签属性中包含on事件，过滤
                                if (attribute.getKey().startsWith("on"))
                                {
                                    return null;
                                }
                            }
                        }
                        else
                        {
                            return null;
                        }
                    }
                }
                //剔除后仍残留不在白名单内的链接时，整体转义
                Elements links = Jsoup.parse(htmlContent).select("a[href]");
                for (Element link : links)
                {
                    if (!isURLWhiteList(link.attr("href")))
                    {
                        return null;
                    }
                }
            }
            return htmlContent;
        }
        catch (Exception e)
        {
            // Any parse or regex exception gives null, so the caller escapes the whole content.
            htmlContent = null;
            logger.info("MessageContestPlugin -- isNeedSanitizeHtml : parse messagecontent is fail :" + content);
        }
        return htmlContent;
    }

    /**
     * check href(url) white list
     */
    private boolean isURLWhiteList(String url)
    {
        if (StringUtils.isNotBlank(url))
        {
            String whiteList = MessageSystemParamterUtils.getLinkWhiteList();
            logger.info("whiteList is :" + whiteList + "url is" + url);
            String[] linkArr = whiteList.split(",");
            for (int i = 0; i < linkArr.length; i++)
            {
                if (matchesLink(url, linkArr[i]))
                    return true;
            }
        }
        return false;
    }

    private boolean matchesLink(String url, String link)
    {
        if (StringUtils.isBlank(link) || !url.startsWith(link))
            return false;
        int pos = link.length();
        if (pos == url.length() || link.endsWith("/"))
            return true;
        // A port after the prefix is skipped digit by digit; the URL may end there or go on with
        // '/', '?' or '#'.
        if (url.charAt(pos) == ':')
        {
            pos++;
            while (pos < url.length() && Character.isDigit(url.charAt(pos)))
                pos++;
            if (pos == url.length())
                return true;
        }
        char next = url.charAt(pos);
        return next == '/' || next == '?' || next == '#';
    }

    /**
     * Drops the cached URL when the form closes.
     */
    public void beforeClosed(BeforeClosedEvent e)
    {
        IPageCache pageCache = this.getPageCache();
        pageCache.remove(CONTENTURL);
    }

    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        Control source = (Control)evt.getSource();
        if(StringUtils.equals(source.getKey(), CONTENTURL)){
            Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
            // The message id comes from the form's own "pkId" custom parameter and throws if it is
            // absent or not numeric.
            showContentPage(Long.parseLong((String) map.get("pkId")), getPageCache().get(CONTENTURL));
        }
    }

    private void showContentPage(long messageId, String url)
    {
        // If the tab opened earlier for this message is still alive, it is activated and nothing
        // new is shown.
        if (this.hasCurrentPageTab(messageId))
        {
            return;
        }
        FormShowParameter viewParameter = null;
        Map<String, Object> paramMap = parseUrlParams(url);
        //设置忽略许可检测
        paramMap.put("isIgnoreLicense", Boolean.TRUE);
        String formId = (String) paramMap.get(FROMID);
        if (WfUtils.isEmpty(formId))
        {
            getView().showMessage(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。",
                    "MessageContentPlugin_1", "bos-wf-message"));
            return;
        }
        //模态窗口的打开方式
        ShowType openStyle = ShowType.NewTabPage;
        if (paramMap.get(OPENSTYLE) != null)
        {
            String os = (String) paramMap.get(OPENSTYLE);
            if (os.equalsIgnoreCase("modal"))
            {
                openStyle = ShowType.Modal;
            }
            else
            {
                openStyle = ShowType.NewTabPage;
            }
        }

        // Entity metadata for formId decides between the bill branch and the report or plain-form
        // branch.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        if (entityType instanceof BillEntityType)
        {
            // A bill form with type=list opens as a list of that bill; the list form defaults to
            // "bos_list" when list_formId is blank.
            if (paramMap.containsKey("type") && "list".equals(paramMap.get("type")))
            {
                ListShowParameter parameter = new ListShowParameter();
                parameter.setPageId(getPageId(messageId));
                parameter.getOpenStyle().setTargetKey(TABKEY);
                parameter.getOpenStyle().setShowType(openStyle);
                parameter.setCustomParams(paramMap);

                if (StringUtils.isNotBlank(paramMap.get(CAPTION)))
                {
                    parameter.setCaption((String) paramMap.get(CAPTION));
                }

                parameter.setBillFormId((String) paramMap.get(FROMID));
                //设置list_formId没有传过来的时候
                String lisdFormId = StringUtils.isBlank(paramMap.get("list_formId")) ? "bos_list"
                        : (String) paramMap.get("list_formId");
                parameter.setFormId(lisdFormId);
                parameter.setHasRight(Boolean.TRUE);
                viewParameter = parameter;
            }
            else
            {
                // Otherwise one bill is opened by the URL's pkId. For addnew the pkId is cleared,
                // and an unknown status sets no bill status.
                BillShowParameter parameter = new BillShowParameter();
                parameter.setPageId(getPageId(messageId));
                parameter.getOpenStyle().setTargetKey(TABKEY);
                parameter.getOpenStyle().setShowType(openStyle);
                parameter.setCustomParams(paramMap);
                if (StringUtils.isNotBlank(paramMap.get(CAPTION)))
                {
                    parameter.setCaption((String) paramMap.get(CAPTION));
                }
                parameter.setFormId(formId);
                parameter.setPkId((String) paramMap.get("pkId"));
                parameter.setHasRight(Boolean.TRUE);
                Object operationStatus = paramMap.get(OPERATIONSTATUS);
                if (VIEW.equals(operationStatus))
                {
                    parameter.setBillStatus(BillOperationStatus.VIEW);
                }
                else if (EDIT.equals(operationStatus))
                {
                    parameter.setBillStatus(BillOperationStatus.EDIT);
                }
                else if (ADDNEW.equals(operationStatus))
                {
                    parameter.setPkId(null);
                    parameter.setBillStatus(BillOperationStatus.ADDNEW);
                }
                else if (AUDIT.equals(operationStatus))
                {
                    parameter.setBillStatus(BillOperationStatus.AUDIT);
                }
                else if (SUBMIT.equals(operationStatus))
                {
                    parameter.setBillStatus(BillOperationStatus.SUBMIT);
                }

                viewParameter = parameter;
            }

        }
        else
        {
            // Non-bill forms open as a report when type=report, else as a plain form.
            if (paramMap.containsKey("type") && "report".equals(paramMap.get("type")))
            {
                ReportShowParameter parameter = new ReportShowParameter();
                parameter.setPageId(getPageId(messageId));
                parameter.getOpenStyle().setTargetKey(TABKEY);
                parameter.getOpenStyle().setShowType(openStyle);
                parameter.setCustomParams(paramMap);

                if (StringUtils.isNotBlank(paramMap.get(CAPTION)))
                {
                    parameter.setCaption((String) paramMap.get(CAPTION));
                }

                parameter.setFormId(formId);
                parameter.setHasRight(Boolean.TRUE);
                viewParameter = parameter;
            }
            else
            {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setPageId(getPageId(messageId));
                parameter.getOpenStyle().setTargetKey(TABKEY);
                parameter.getOpenStyle().setShowType(openStyle);
                parameter.setCustomParams(paramMap);
                if (StringUtils.isNotBlank(paramMap.get(CAPTION)))
                {
                    parameter.setCaption((String) paramMap.get(CAPTION));
                }
                // botp_convertop is not opened directly; wf_approvalpage_bac is opened with
                // onlyView set.
                if ("botp_convertop".equals(formId))
                {
                    /**
                     * 如有formId为 "botp_convertop", 则跳转"wf_approvalpage_bac"
                     */
                    parameter.setFormId("wf_approvalpage_bac");
                    parameter.setCustomParam("onlyView", Boolean.TRUE);
                }
                else
                {
                    parameter.setFormId(formId);
                }

                // Only view, edit and addnew are mapped here; audit and submit leave the status
                // unset.
                Object operationStatus = paramMap.get(OPERATIONSTATUS);
                if (VIEW.equals(operationStatus))
                {
                    parameter.setStatus(OperationStatus.VIEW);
                }
                else if (EDIT.equals(operationStatus))
                {
                    parameter.setStatus(OperationStatus.EDIT);
                }
                else if (ADDNEW.equals(operationStatus))
                {
                    parameter.setStatus(OperationStatus.ADDNEW);
                }

                parameter.setHasRight(Boolean.TRUE);
                viewParameter = parameter;
            }
        }
        //查找上两级父页面
        IFormView parentView = this.getView().getParentView().getParentView();
        if (null != parentView)
        {
        	parentView.showForm(viewParameter);
        	this.getView().sendFormAction(parentView);	
        } 
        else 
        {
        	viewParameter.getOpenStyle().setShowType(ShowType.NonModal);
        	this.getView().showForm(viewParameter);
        }
    }

    /**
     * Uses the view's IPageCache service, not getPageCache(), to find the page id that getPageId
     * stored for this message. A stored id whose view is gone returns false, and the next
     * getPageId call overwrites it.
     */
    private boolean hasCurrentPageTab(long messageId)
    {
        IPageCache parentPageCache = this.getView().getService(IPageCache.class);
        String pageId = parentPageCache.get(getPageKey(messageId));
        if (WfUtils.isNotEmpty(pageId))
        {
            IFormView formView = this.getView().getViewNoPlugin(pageId);
            if (formView != null)
            {
                formView.activate();
                this.getView().sendFormAction(formView);
                return true;
            }
        }
        return false;
    }

    /**
     * Each call makes a fresh UUID and overwrites the stored id, so only the latest page opened
     * for a message is tracked.
     */
    private String getPageId(long messageId)
    {
        String pageId = UUID.randomUUID().toString();
        IPageCache parentPageCache = this.getView().getService(IPageCache.class);
        parentPageCache.put(getPageKey(messageId), pageId);
        return pageId;
    }

    /**
     * The key is built from the message id, the current user id and the root page id, so tabs are
     * tracked per user and per root page.
     */
    private String getPageKey(long messageId)
    {
    	return messageId + RequestContext.get().getUserId() + this.getView().getFormShowParameter().getRootPageId();
    }

    /**
     * The part after the last "?" is split on "&"; a URL without "?" is parsed whole. Segments
     * without "=" are dropped. A later duplicate key wins, and in "a=b=c" only "b" is kept.
     * "x?formId=f&pkId=12&caption=" gives {formId=f, pkId=12, caption=null}.
     */
    private Map<String, Object> parseUrlParams(String url)
    {
        Map<String, Object> paramMap = new HashMap<String, Object>();
        String[] urlParts = url.split("\\?");
        String[] params = urlParts[urlParts.length - 1].split("&");
        String urlPartKey = null;
        String urlPartValue = null;
        String urlPartValueTemp = null;

        for (String param : params)
        {
            if (param.contains("="))
            {
                String[] keyValue = param.split("=");
                // key值在前
                urlPartKey = keyValue[0];
                // value值复位
                urlPartValue = null;
                // String.split drops trailing empty strings, so "caption=" gives one element and
                // the key maps to null.
                urlPartValueTemp = null;
                // 如果是value为空的情况，下面方法会导致数组越界，需要处理
                if (keyValue.length > 1)
                {
                    urlPartValueTemp = keyValue[1];
                }
                if (WfUtils.isNotEmpty(urlPartKey) && WfUtils.isNotEmpty(urlPartValueTemp))
                {
                    // Values are used as they are, except pCaption and mCaption, which are decoded
                    // with YunzhijiaCommonUtil.decode.
                    if (!"pCaption".equals(urlPartKey) && !"mCaption".equals(urlPartKey))
                    {
                        urlPartValue = urlPartValueTemp;
                    }
                    else
                    {
                        // 如果是pCaption或者mCaption,说明需要UrlEncode过
                        urlPartValue = YunzhijiaCommonUtil.decode(urlPartValueTemp);
                    }
                }
                paramMap.put(urlPartKey, urlPartValue);
            }
        }
        return paramMap;
    }

}

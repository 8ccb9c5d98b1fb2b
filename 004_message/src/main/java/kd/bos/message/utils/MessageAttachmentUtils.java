/*
 * Stores, fetches and removes message attachments in the attachment file service.
 * putAttachmentData uploads the attachment bytes and returns their URLs. downloadAttachmentData
 * later rebuilds the attachment from the attachmentUrls and attachmentNames message params, and
 * deleteAttachmentData removes the files behind those URLs.
 */
package kd.bos.message.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageAttachmentUtils {
	
	private static Log logger = LogFactory.getLog(MessageAttachmentUtils.class);
	
	
	/**
	 * <h1>批量附件保存</h1>
	 * @param message
	 * @return
	 */
	public static List<String> putAttachmentData(MessageInfo message) {
		// Requires the message to carry an attachment. The channel message id becomes the
		// file-name prefix.
		MessageAttachment attachments = message.getAttachment();
		long msgChannelId = message.getChannelMsgId();

		List<byte[]> attachmentDatas = attachments.getAttachments();
		List<String> attachmentUrls = new ArrayList<String>();
		try {
			FileService fileService = FileServiceFactory.getAttachmentFileService();
			// Files are grouped per account id from the request context.
			String basePath = "/public/messageCenterFiles/" + RequestContext.get().getAccountId() + "/Files/";

			for (int i = 0; i < attachmentDatas.size(); i++) {
				byte[] attachmentData = attachmentDatas.get(i);
				InputStream is = new ByteArrayInputStream(attachmentData);

				// The name is built from the channel message id and list index; for example,
				// channel id 123 with two attachments gives 123-0.zip and 123-1.zip. URLs are
				// added in the same order as the byte arrays.
				String fileName = msgChannelId + "-" + i + ".zip";

				String fileUrl = fileService.upload(new FileItem(fileName, basePath + fileName, is));

				attachmentUrls.add(fileUrl);
			}
		}catch(Exception e) {
			// Any failure is logged and rethrown unchecked. Files already uploaded in this loop
			// are not removed here.
			logger.error("MessageAttachmentUtils-put-"+e.getMessage(), e);
			throw new RuntimeException(e);
		}
		return attachmentUrls;
	}

	/**
	 * <h1>批量附件下载</h1>
	 * @param message
	 */
	public static void downloadAttachmentData(MessageInfo message) {
		Map<String, Object> param = message.getParams();
		// Names and URLs are read from the message params by these keys and paired by position:
		// the i-th name belongs to the i-th downloaded file.
		List<String> attachmentNames  = (List<String>) param.get("attachmentNames");
		List<String> attachmentUrls = (List<String>) param.get("attachmentUrls");
		//附件下载
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		MessageAttachment attachment = new MessageAttachment();
		List<byte[]> attachmentDatas = new ArrayList<>(attachmentUrls.size());
		for (int i = 0; i < attachmentUrls.size(); i++) {
			// Each file is buffered fully in memory before being added.
			OutputStream temp = new ByteArrayOutputStream();
			String url = attachmentUrls.get(i);
			fileService.download(url, temp, "");
			byte[] bt = ((ByteArrayOutputStream) temp).toByteArray();
			attachmentDatas.add(bt);
		}
		attachment.setAttachmentNames(attachmentNames);
		attachment.setAttachments(attachmentDatas);
		// Replaces whatever attachment the message held with a new one built from the downloaded
		// data.
		message.setAttachment(attachment);
	}

	/**
	 * <h1>附件删除</h1>
	 * @param message
	 */
	public static void deleteAttachmentData(MessageInfo message) {
		Map<String, Object> param = message.getParams();
		List<String> attachmentUrls = (List<String>) param.get("attachmentUrls");
		// Reads the same attachmentUrls param that downloadAttachmentData uses.
		deleteAttachmentData(attachmentUrls);
	}
	
	/**
	 * <h1>附件删除</h1>
	 * @param attachmentUrls
	 */
	public static void deleteAttachmentData(List<String> attachmentUrls) {
		//附件删除
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		// Deletes are issued one by one. An exception stops the loop, leaving later URLs in place.
		for (String url : attachmentUrls) {
			fileService.delete(url);
		}
	}
}

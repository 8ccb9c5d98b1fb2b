/*
 * Sends one email through the SMTP channel cached under the key "email", using JavaMail. sendEmail
 * reads the channel settings from MsgServiceCache and writes SMTP settings into the JVM-wide
 * system properties. It then builds a session whose authenticator supplies the channel's
 * credentials, and assembles a multipart message from a body part and optional attachments before
 * sending. Recipient lists pass through getInternetAddress, and attachments through isAttachment
 * and wrapEmailAttachments. Each outcome, failures included, comes back as a
 * MessageUtils.wrapResult map holding either "success" or an error text.
 */
package kd.bos.message.service.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.utils.MessageUtils;

/**
 * @Description 邮箱发送相关
 */
public class EmailHandler {

	private static Log logger = LogFactory.getLog(EmailHandler.class);
	/**
	 * Timeouts are in milliseconds (30000 is 30 seconds) and apply when the channel has no NTLM
	 * domain.
	 */
	private static final String CONNECTIONTIMEOUT = "30000";
	private static final String TIMEOUT = "30000";
	/**
	 * Port 465 is SMTP over implicit SSL, so this value switches the connection to SSL from the
	 * start.
	 */
	private static final String PORT465 = "465";

	/**
	 * Returns early with an error map when no email channel is cached or when no non-blank TO
	 * address remains. Any exception from building or sending is logged and its message is
	 * returned instead of thrown.
	 */
	public static Map<String, Object> sendEmail(EmailInfo emailInfo) {

		logger.info("sendEmail--postemail, title:" + emailInfo.getTitle() + " content:" + emailInfo.getContent());

		MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel("email");
		if (msgChannelInfo == null) {
			return MessageUtils.wrapResult(ResManager.loadKDString("未配置消息服务，无法发送邮件，未配置消息服务，无法发送短信", "EmailHandler_0",
					"bos-mservice-message", new Object[0]));
		}

		// System.getProperties returns the JVM-wide object, so every key set here stays for later
		// calls. Each branch below therefore both sets and removes keys, so that one send's
		// settings do not carry into the next.
		Properties props = System.getProperties();
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.host", msgChannelInfo.getSmtphost());
		props.put("mail.smtp.port", msgChannelInfo.getSmtpport());
		props.put("mail.smtp.connectiontimeout", EmailHandler.CONNECTIONTIMEOUT);
		props.put("mail.smtp.timeout", EmailHandler.TIMEOUT);

		final String domain = msgChannelInfo.getDomain();
		// With a domain, the timeouts rise to 40000 ms and the domain is passed on for NTLM.
		// Without one, the 30000 ms values are restored and any domain left by an earlier call is
		// removed.
		if (domain != null && StringUtils.isNotBlank(domain)) {
			props.put("mail.smtp.connectiontimeout", "40000");
			props.put("mail.smtp.timeout", "40000");
			props.setProperty("mail.smtp.auth.ntlm.domain", domain);
			logger.info("sendEmail--email domain is setted");
		} else {
			props.put("mail.smtp.connectiontimeout", EmailHandler.CONNECTIONTIMEOUT);
			props.put("mail.smtp.timeout", EmailHandler.TIMEOUT);
			props.remove("mail.smtp.auth.ntlm.domain");
		}

		if (EmailHandler.PORT465.equals(msgChannelInfo.getSmtpport())) {
			props.put("mail.smtp.ssl.enable", "true");
			props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		} else {
			props.remove("mail.smtp.ssl.enable");
			props.remove("mail.smtp.socketFactory.class");
		}

		// STARTTLS is chosen independently of the port, so a channel can combine it with port 465
		// or any other port.
		if (msgChannelInfo.isTls()) {
			props.put("mail.smtp.starttls.enable", "true");
			
		} else {
			props.remove("mail.smtp.starttls.enable");
		}

		logger.info(String.format("EmailHandlerTest- mail.smtp.starttls.enable value is %s",
				props.getProperty("mail.smtp.starttls.enable")));

		// With fallback false, a failed SSL socket factory is not retried with a plain socket. The
		// socket factory port always follows the SMTP port.
		props.setProperty("mail.smtp.socketFactory.fallback", "false");
		props.setProperty("mail.smtp.socketFactory.port", msgChannelInfo.getSmtpport());

		// These are process-wide settings that also affect all other networking and MIME code in
		// the JVM.
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("mail.mime.splitlongparameters", "false");
		System.setProperty("mail.mime.charset", "UTF-8");

		// JavaMail calls the authenticator when the server asks for authentication, so the
		// password is read and decoded at that moment rather than here.
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				String pw = msgChannelInfo.getPassword();
				String pwAfterDcode = "";

				if (StringUtils.isNotBlank(pw)) {
					// Passwords starting with the fixed prefix are stored encoded and go through
					// Encrypters.decode. Others are used as they stand, and a blank password
					// becomes an empty string.
					pwAfterDcode = pw.startsWith("d@f*g:") ? Encrypters.decode(pw) : pw;
				}

				return new PasswordAuthentication(msgChannelInfo.getUsername(), pwAfterDcode);
			}
		});

		session.setDebug(false);
		try {
			MimeMessage mimeMessage = new MimeMessage(session);

			mimeMessage
					.setFrom(new InternetAddress(msgChannelInfo.getFromaccount(), msgChannelInfo.getFromusername()));
			InternetAddress[] receiverAddress = null;
			if (emailInfo.getReceiver() != null && emailInfo.getReceiver().size() > 0) {
				receiverAddress = getInternetAddress(emailInfo.getReceiver());
			}

			// A receiver list whose entries are all blank, e.g. [" ", ""], yields an empty array.
			// The send then stops with a result message rather than an exception.
			if (receiverAddress == null || receiverAddress.length == 0) {
				logger.info("sendEmail--email receiver is null and stop send email");
				return MessageUtils.wrapResult("email receiver is null and stop send email");
			}

			mimeMessage.setRecipients(javax.mail.Message.RecipientType.TO, receiverAddress);
			if (emailInfo.getCopyReceiver() != null && emailInfo.getCopyReceiver().size() > 0) {
				mimeMessage.setRecipients(javax.mail.Message.RecipientType.CC,
						getInternetAddress(emailInfo.getCopyReceiver()));
			}

			if (emailInfo.getSecretReceiver() != null && emailInfo.getSecretReceiver().size() > 0) {
				mimeMessage.setRecipients(javax.mail.Message.RecipientType.BCC,
						getInternetAddress(emailInfo.getSecretReceiver()));
			}

			mimeMessage.setSubject(emailInfo.getTitle());

			Multipart multipart = new MimeMultipart();
			MimeBodyPart contentMimeBody = new MimeBodyPart();
			// "TEXT" in any letter case selects plain text. Any other value, null included, is
			// sent as HTML.
			String contentType = "TEXT".equalsIgnoreCase(emailInfo.getContentMimeType()) ? "text/plain;charset=UTF-8"
					: "text/html;charset=UTF-8";
			contentMimeBody.setContent(emailInfo.getContent(), contentType);
			multipart.addBodyPart(contentMimeBody);

			if (isAttachment(emailInfo)) {
				wrapEmailAttachments(emailInfo, multipart);
			}

			mimeMessage.setContent(multipart);

			mimeMessage.setSentDate(new Date());
			logger.info("sendEmail--email everything is ready, go and email content:" + emailInfo.getContent());

			// With isSignleEmail and more than one TO address, the same message is sent once per
			// address with TO replaced each time, e.g. 3 TO addresses give 3 sends. CC and BCC
			// stay set, so those recipients receive every copy.
			if (receiverAddress.length > 1 && emailInfo.isSignleEmail()) {
				for (InternetAddress address : receiverAddress) {
					InternetAddress[] singleReceiverAddress = { address };
					mimeMessage.setRecipients(Message.RecipientType.TO, singleReceiverAddress);
					Transport.send(mimeMessage);
				}
			} else {
				Transport.send(mimeMessage);
			}
		} catch (Exception e) {
			logger.error(kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e));
			return MessageUtils.wrapResult(e.getMessage());
		}

		return MessageUtils.wrapResult("success");
	}

	/**
	 * Adds one octet-stream part per non-empty byte array, named by the entry at the same index in
	 * attachmentNames. Null or empty entries are skipped without breaking that index pairing. When
	 * isAttachmentBeyondLimit reports the list too large, nothing is attached and the mail still
	 * goes out with only its body.
	 */
	private static void wrapEmailAttachments(EmailInfo emailInfo, Multipart multipart)
			throws UnsupportedEncodingException, MessagingException {

		List<byte[]> attachments = emailInfo.getAttachments();
		List<String> attachmentNames = emailInfo.getAttachmentNames();

		if (kd.bos.message.utils.MessageUtils.isAttachmentBeyondLimit(attachments)) {
			logger.info("sendEmail--attachment size beyond limit");
			return;
		}

		for (int i = 0; i < attachments.size(); i++) {
			byte[] bt = attachments.get(i);
			if (bt != null && bt.length != 0) {
				MimeBodyPart attachmentBody = new MimeBodyPart();
				DataHandler dataHandler = new DataHandler(new ByteArrayDataSource(bt, "application/octet-stream"));
				attachmentBody.setDataHandler(dataHandler);
				// encodeText turns non-ASCII names into RFC 2047 encoded words and leaves ASCII
				// names unchanged.
				attachmentBody.setFileName(MimeUtility.encodeText(attachmentNames.get(i)));
				multipart.addBodyPart(attachmentBody);
			}
		}
	}

	/**
	 * True only when both lists are non-null, non-empty and of equal size, which lets
	 * wrapEmailAttachments pair them by index.
	 */
	private static boolean isAttachment(EmailInfo emailInfo) {

		boolean isAttachment = false;
		List<byte[]> attachments = emailInfo.getAttachments();
		List<String> attachmentNames = emailInfo.getAttachmentNames();

		if (attachmentNames != null && attachmentNames.size() != 0 && attachments != null && attachments.size() != 0
				&& attachmentNames.size() == attachments.size()) {
			isAttachment = true;
		}

		return isAttachment;
	}
	
	/**
	 * Blank entries are dropped, so the array may be shorter than the list.
	 */
	private static InternetAddress[] getInternetAddress(List<String> userAddress) throws AddressException {
		List<InternetAddress> ia = new ArrayList<>();
		for (int i = 0; i < userAddress.size(); i++) {
			String address = userAddress.get(i);
			if (StringUtils.isNotBlank(address)) {
				ia.add(new InternetAddress(address));
			}
		}
		return ia.toArray(new InternetAddress[0]);
	}

	/**
	 * 获取附件字节流
	 */
	private static List<byte[]> getEmailAttachementByte(List<String> attachmentWebUrls) {
		// Downloads each URL in order. The first exception ends the loop, so the result keeps only
		// the bytes fetched so far and can be shorter than the input.
		List<byte[]> attachments = new ArrayList<>();
		try {
			for (String path : attachmentWebUrls) {
				attachments.add(EmailHandler.getDataByte(path));
			}
		} catch (Exception e) {
			logger.info("sendEmail--get attachment byte data error by attachmentWebUrls");
		}
		return attachments;
	}

	/**
	 * Connect and read each time out after 5 seconds. Connection errors propagate as IOException,
	 * while a failure while copying the body is logged and yields null. The stream is closed in
	 * either case.
	 */
	private static byte[] getDataByte(String path) throws IOException {
		URL url = new URL(path); // 创建URL 对象
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoInput(true);
		conn.setReadTimeout(5000);
		conn.setConnectTimeout(5000);
		conn.connect(); // 设置超时时间后连接网络
		InputStream is = conn.getInputStream();

		byte[] bt = null;
		try {
			bt = input2byte(is);
		} catch (Exception e) {
			logger.error(e.getMessage());
		} finally {
			is.close();
		}
		return bt;
	}

	private static byte[] input2byte(InputStream inStream) throws IOException {
		ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		int rc = 0;
		// Copies the stream in 1024-byte chunks until read returns -1 at end of stream.
		while ((rc = inStream.read(buff, 0, 1024)) > 0) {
			swapStream.write(buff, 0, rc);
		}
		byte[] in2b = swapStream.toByteArray();
		return in2b;
	}
}

/*
 * Sends one plain-text mail over SMTP on a background AsyncTask and hands "OK" or "NG" to a
 * callback on the UI thread. The constructor fixes the connection settings and the sender display
 * name. SendMail passes the recipient, sender, subject and body as task parameters. doInBackground
 * builds the JavaMail properties from the server and port, logs in through the inner authenticator
 * and encodes the header and body in ISO-2022-JP.
 */
package com.calrino.easyinventory;

import android.os.AsyncTask;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class AndroidSendmail {
	//インターフェース
	public interface SendMailed { void onMailResult(String result); }
	/**
	 * The port is kept as a string and compared with "465" and "587" to choose how the connection
	 * is secured.
	 */
	private final String server;
	private final String port;
	private final String userid;
	/**
	 * userid and password go only to SimpleAuthenticator, while username becomes the display name
	 * in the From header.
	 */
	private final String password; 
	private final String username;

	public AndroidSendmail(String server, String port, String userid, String password, String username) {
		this.server = server;
		this.port = port;
		this.userid = userid;
		this.password = password;
		this.username = username;
	}
	
	/* SendMail */
	public void SendMail(String to, String from, String subject, String body, final SendMailed sm) {
		// doInBackground reads params[0] to params[3] by position, so the execute arguments must
		// stay in the order to, from, subject, body.
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				try {
					Properties props = new Properties();
					// Each branch stores the server string itself as mail.smtp.host, so the host
					// always equals server.
					if (server.equals("smtp.mail.yahoo.co.jp")) {
						//Yahooメール見る為の設定
						props.put("mail.smtp.host", "smtp.mail.yahoo.co.jp");
					} else if (server.equals("smtp.live.com")) {
						//Windows Liveメールを見る為の設定
						props.put("mail.smtp.host", "smtp.live.com");
					} else if (server.equals("smtp.gmail.com")) {
						//GMAILを見る為の設定
						props.put("mail.smtp.host", "smtp.gmail.com");
					} else {
						//その他メール見る為の設定
						props.put("mail.smtp.host", server);
					}
					props.put("mail.smtp.port", port);
					props.put("mail.smtp.auth", "true");
					
					// Port 465 uses a TLS socket from the start, and with fallback off a failed
					// handshake ends in "NG" rather than a plain connection.
					if (port.equals("465")) {
						props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
						props.put("mail.smtp.socketFactory.fallback", "false");
						props.put("mail.smtp.socketFactory.port", port);
					}
					// Port 587 upgrades through STARTTLS, and any other port gets neither setting
					// but still authenticates.
					if (port.equals("587")) props.put("mail.smtp.starttls.enable", "true");
					SimpleAuthenticator sa = new SimpleAuthenticator(userid, password);
					// A new Session is built for every send, carrying these properties and the
					// credentials.
					Session MailSession = Session.getInstance(props,sa);

					MimeMessage msg = new MimeMessage(MailSession);
					// The string form of setRecipients parses a comma-separated list, so several
					// recipients can be given in one string.
					msg.setRecipients(Message.RecipientType.TO, params[0]);
					msg.setFrom(new InternetAddress(params[1], username, "ISO-2022-JP"));
					// The subject becomes a Base64 ("B") encoded word, so non-ASCII text survives
					// in the header.
					msg.setSubject(MimeUtility.encodeText(params[2], "iso-2022-jp", "B"));
					msg.setContent(params[3], "text/plain; charset=\"iso-2022-jp\"");
					Transport.send(msg);
					return "OK";
	            } catch (Exception ex) {
	            	//NG
	                ex.printStackTrace();
	            	// Every exception, from address parsing to the send itself, is reduced to "NG"
	            	// after its stack trace is printed.
	            	return "NG";
	            }
			}
			@Override
			protected void onPostExecute(String result) {
				// onPostExecute runs on the UI thread, so the callback may touch views, and sm
				// must not be null.
				sm.onMailResult(result);
			}
		}.execute(to, from, subject, body);
	}

	//ユーザーとパスワードを設定
	private class SimpleAuthenticator extends Authenticator {
		private String user_string = null;
		private String pass_string = null;
	    public SimpleAuthenticator(String user_s, String pass_s) {
	        user_string = user_s;
	        pass_string = pass_s;
	    }	
	    
	    /**
	     * JavaMail asks for these credentials because mail.smtp.auth is "true".
	     */
	    protected PasswordAuthentication getPasswordAuthentication() {
	         return new PasswordAuthentication(user_string, pass_string);    
	    }
	}
}

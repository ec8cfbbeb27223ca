/*
 * Reads a saved MIME message line by line and writes each attachment or inline part to its own
 * file in a target folder, returning one AttachmentData per part that is fully written. Header
 * lines set the file name, MIME type and transfer encoding. A blank line after a
 * Content-Disposition header starts the part's body, and a line starting with "--" ends it. Base64
 * bodies are decoded as they are written.
 */
package de.fentaro.gwx4.util;

import de.fentaro.gwx4.util.compatibility.Base64OutputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class MailAttachmentParser {

	private static final String CTE_BASE64 = "base64";
	private static final String CTE_BIT7 = "7bit";
	private static final String CTE_BIT8 = "8bit";
	private static final String CTE_QUOTED_PRINTABLE = "quoted-printable";
	private static final String CTE_BINARY = "binary";
	private static final String[] CTE_ENCODINGS = new String[]{
		CTE_BASE64,
		CTE_BIT7,
		CTE_BIT8,
		CTE_QUOTED_PRINTABLE,
		CTE_BINARY
	};
	static FileLogger.Logger logger = FileLogger.getLogger(MailAttachmentParser.class.getSimpleName());
	private File sourceFile;
	
	public MailAttachmentParser(File sourceFile){
		this.sourceFile = sourceFile;
	}
	
	/**
	 * Returns the name from a "filename=" field, or from a "filename*=charset''encoded" field, or
	 * null if the line has neither or the charset is unknown. For example, `filename="a.pdf";
	 * size=3` yields `"a.pdf"` with its quotes, which the caller strips.
	 */
	private String getFileName(String line){
		String fileName = null;
		int p = line.indexOf("filename=");
		int q = line.indexOf(';', p);
		
		if(p > -1){
			if(q > p)
				fileName = line.substring(p+9,q);
			else
				fileName = line.substring(p+9);
		}
		else {
			// no filename field found
			p = line.indexOf("filename*=");
			q = line.indexOf("'", p);
			
			if(q > -1){
				// We have maybe a full filedef entry
				int r = line.indexOf("'", q + 1);
				
				if(p > -1 && q > p && r > q){
					String charset = line.substring(p+10,q);
					// For `filename*=UTF-8''a%20b.pdf`, the charset is "UTF-8" and "a%20b.pdf"
					// decodes to "a b.pdf".
					String filenameEncoded = line.substring(r+1);
					
					try {
						fileName = URLDecoder.decode(filenameEncoded, charset);
					} catch (UnsupportedEncodingException e) {
						logger.e("Unsupported file name encoding: "+charset+" for "+filenameEncoded);
					}
				}
			}
		}

		return fileName;
	}
	
	public ArrayList<AttachmentData> parseOnCompletion(File targetDir) {
		ArrayList<AttachmentData> attachmentList = new ArrayList<AttachmentData>();
		
		BufferedReader br = null;
		OutputStream os = null;
		try {
			br = new BufferedReader(new FileReader(sourceFile));
			String line;
			String contentTransferEncoding = CTE_BASE64;
			boolean isFileStart = false;
			String fileName = null;
			String mimeType = null;
			MailAttachmentParser.AttachmentData attachmentData = null;
			boolean isFileData = false;
			
			// Numbers the parts that have no name (file_1, file_2, ...), counting only within one
			// call.
			int count = 1;
			while((line = br.readLine()) != null)
			{
				if(!isFileData){
					if(line.contains("Content-Disposition:") && 
							(line.contains("attachment") || 
							 line.contains("inline")
							)
						)
					{
						fileName = getFileName(line);
						
						isFileStart = true;
					}
					else if(line.contains("Content-Type:"))
					{
						// Adds 13, the length of "Content-Type:", so "Content-Type:
						// application/pdf; name=x" gives "application/pdf".
						int p = line.indexOf("Content-Type:") + 13;
						int q = line.indexOf(';', p);
						
						if(q > p){
							mimeType = line.substring(p, q).trim();
						}
						else {
							mimeType = line.substring(p).trim();
						}
					}
					else if(line.contains("Content-Transfer-Encoding:"))
					{
						// The first name in CTE_ENCODINGS that occurs in the line wins.
						for(String encode: CTE_ENCODINGS){
							if(line.contains(encode)){
								contentTransferEncoding = encode;
								break;
							}
						}
					}
					else if(isFileStart)
					{
						// The blank line ends the part headers, so the body starts on the next
						// line.
						if(Utility.isEmpty(line))
						{
							isFileData = true;
							
							if(fileName == null){
								fileName = "file_"+(count++);
							}
							
							if(fileName.startsWith("\"") && fileName.endsWith("\"")){
								fileName = fileName.substring(1,fileName.length()-1);
							}
							
							// Removes only the "=?" and "?=" markers and keeps the text between
							// them as the name.
							if(fileName.startsWith("=?") && fileName.endsWith("?=")){
								fileName = fileName.substring(2,fileName.length()-2);
							}
							
							logger.d("New email attachment file found: "+fileName);
							
							attachmentData = new MailAttachmentParser.AttachmentData(
									fileName, 
									targetDir.getAbsolutePath() + File.separatorChar + Utility.encodeFilename(fileName, true),
									mimeType
							);
							
							os = new FileOutputStream(new File(attachmentData.path));
							
							if(CTE_BASE64.equals(contentTransferEncoding)){
								os = new Base64OutputStream(os, android.util.Base64.DEFAULT, false);
							}
						}
						else if(fileName == null)
						{
							// Catches a filename field on a header line that follows the
							// disposition line.
							fileName = getFileName(line);
						}
					}
				}
				else if(isFileData)
				{
					// A boundary line closes the file so its bytes are written out before the
					// record is listed; the encoding goes back to base64 for the next part.
					if(line.startsWith("--")){
						os.flush();
						os.close();
						attachmentList.add(attachmentData);
						
						logger.d("Email attachment file saved: "+fileName);
						
						os = null;
						isFileStart = false;
						isFileData = false;
						contentTransferEncoding = CTE_BASE64;
					}
					else 
					{
						os.write(line.getBytes());
						// readLine drops line ends, so base64 and text lines get '\n' back
						// before being decoded or saved.
						if(!CTE_BINARY.equals(contentTransferEncoding)){
							os.write('\n');
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// If the message ends inside a part, the file is closed here but is not added to the
			// list.
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(br != null){
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		

		return attachmentList;
	}
	
	/**
	 * Holds a part's name from its headers, the path it was saved to and its MIME type, which may
	 * be null.
	 */
	public static class AttachmentData {
		AttachmentData(String f, String p, String m) {
			this.fileName = f;
			this.path = p;
			this.mimeType = m;
		}
		
		private String fileName;
		private String path;
		private String mimeType;
		
		public String getFileName() { return fileName; }
		public String getPath() { return path; }
		public String getMimeType() { return mimeType; }
	}
	
}

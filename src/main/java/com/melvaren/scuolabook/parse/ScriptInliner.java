package com.melvaren.scuolabook.parse;

import com.melvaren.scuolabook.storage.FileStore;

import java.io.IOException;

public class ScriptInliner {
	private FileStore fetcher;

	public ScriptInliner(FileStore fetcher) {
		this.fetcher = fetcher;
	}

	public String inlineScripts(String xml, String path) {
		int chunkStart = 0;
		int endTag = 0;
		StringBuilder builder = new StringBuilder();

		while (true) {
			int i = xml.indexOf("<script", chunkStart);
			if (i < 0 || xml.charAt(i + 1) == '>') {
				return builder.append(xml.substring(endTag, xml.length())).toString();
			}

			endTag = xml.indexOf("</script>", chunkStart + 1);
			endTag += 9; // Add length of "</script>"
			int openEnd = xml.indexOf('>', i);
			if (xml.charAt(openEnd - 1) == '/') {
				endTag = openEnd + 1; // A self-closing tag has no "</script>".
			}

			String tag = xml.substring(i, endTag);
			builder.append(xml.substring(chunkStart, i));
			chunkStart = endTag;

			int urlPos = tag.substring(0, openEnd - i).indexOf("src="); // In the opening tag only.
			// Tag is not an inline one.
			if (urlPos < 0) {
				builder.append(tag);
				continue;
			}

			urlPos += 4;
			// The character right after "src=" delimits the url.
			String delimiter = tag.substring(urlPos, urlPos + 1);
			int urlEnd = tag.indexOf(delimiter, urlPos + 2);
			String scriptUrl = path + tag.substring(urlPos + 1, urlEnd);
			try {
				String script = fetcher.readText(scriptUrl);
				script = "<script type=\"text/javascript\">" + script + "</script>";
				builder.append(script);
			}
			catch (IOException e) {
				// We are missing a script.
				e.printStackTrace();
			}
		}
	}
}

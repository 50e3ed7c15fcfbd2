/*
 * Finds each embed tag in a score entry's label and turns it into an ImageEmbed that records the
 * user's name, the annotation id, the tag's id and the tag text.
 */
package com.melvaren.scuolabook.builder;

import com.melvaren.scuolabook.model.ImageEmbed;
import com.melvaren.scuolabook.model.ImageEmbedList;
import com.melvaren.scuolabook.model.ScoreEntry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracting image embeds
 */
public class EmbedExtractor {

    /**
     * Returns the id attribute of an embed tag, or an empty string
     */
    private String extractId(String label) {
        // The non-greedy group takes the first id only, so `<embed id="p7" src="x"/>` gives "p7".
        String idPattern = "id=\"(.*?)\"";
        Matcher matcher = Pattern.compile(idPattern).matcher(label);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    private void addEmbeds(ScoreEntry entry, ImageEmbedList embeds) {
        // Each match runs from "<embed" to the first "/>". Without DOTALL, a tag that spans a line
        // break is not found.
        String imagePattern = "(<embed.*?/>)";

        Matcher matcher = Pattern.compile(imagePattern).matcher(entry.getLabel());
        while (matcher.find()) {

            String embedSource = matcher.group(1);
            String contentId = extractId(embedSource);
            // The entry must have a user, or getName throws NullPointerException.
            ImageEmbed embed = new ImageEmbed(entry.getUser().getName(), entry.getAnnotationId(),
                    contentId, embedSource);
            embeds.add(embed);
        }
    }

    public ImageEmbedList findEmbeds(ScoreEntry score) {

        ImageEmbedList map = new ImageEmbedList();
        addEmbeds(score, map);
        return map;
    }
}

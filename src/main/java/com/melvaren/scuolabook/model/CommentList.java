/*
 * Plain ArrayList of Comment objects, with no behaviour of its own.
 */
package com.melvaren.scuolabook.model;

import java.util.ArrayList;

public class CommentList extends ArrayList<Comment> {
}

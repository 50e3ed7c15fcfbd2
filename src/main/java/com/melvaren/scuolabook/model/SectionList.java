package com.melvaren.scuolabook.model;

import java.util.ArrayList;

/**
 * The Class SectionList.
 */
public class SectionList extends ArrayList<Section>  { }

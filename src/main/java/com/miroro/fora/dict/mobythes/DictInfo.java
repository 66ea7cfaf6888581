package com.miroro.fora.dict.mobythes;

public class DictInfo {
	
	public static final String NAME = "English Thesaurus";

	/**
	 * Sent to Fora as a string extra named DICTID after extraction.
	 */
	public static final long DICT_ID = 1392922693L;
	
	/**
	 * Folder under the Fora directory; if it exists, the dictionary counts as installed.
	 */
	public static final String TARGET_DIR = "moby_thes";
	
	/* Installed size on SD-Card in MB */
	public static final int SIZE_ON_SD = 30;
	
	/* Number of articles in dictionary */
	public static final int ARTICLE_COUNT = 30260;
	
	/* Estimated time of installation in minutes */
	public static final int ESTIMATED_TIME = 5;

	/* Definitions total bytes on sd-card, necessary to update progress bar */
	public static final int TOTAL_BYTES = 26159892;
}

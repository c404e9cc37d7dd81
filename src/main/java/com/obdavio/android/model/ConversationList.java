package com.obdavio.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable list of direct-message conversations, starting empty.
 */
public final class ConversationList implements Serializable {
	public List items = new ArrayList(); 	
}

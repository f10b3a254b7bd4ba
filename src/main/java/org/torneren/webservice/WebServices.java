package org.torneren.webservice;

import java.util.Hashtable;

import org.torneren.FSM;
import org.torneren.ResourceInputStreamImpPath;

/** Transcoding of text through TransformMaps, with the machines cached per transcoder folder. */
public class WebServices {
	/** Transcoder folder -> (transform -> machines). */
	static Hashtable<String, Hashtable<String, FSM[]>> caches = new Hashtable<String, Hashtable<String, FSM[]>>();

	public static String transformString(String text, TransformMap tm) throws Exception {
		return tm.transform(text);
	}

	/** transformSpec is "[scope:]src->tgt"; unchanged text when src and tgt are the same. */
	public static String transformString(String text, String transformSpec, String transcoderDirectory) throws Exception {
		Hashtable<String, FSM[]> fsmh = caches.get(transcoderDirectory);
		if (fsmh == null) {
			fsmh = new Hashtable<String, FSM[]>();
			caches.put(transcoderDirectory, fsmh);
		}
		return new TransformMap(transformSpec, new ResourceInputStreamImpPath(transcoderDirectory), fsmh).transform(text);
	}

	public static String transformString(String text, String sourceEncoding, String targetEncoding, String transcoderDirectory)
			throws Exception {
		return transformString(text, sourceEncoding + "->" + targetEncoding, transcoderDirectory);
	}
}

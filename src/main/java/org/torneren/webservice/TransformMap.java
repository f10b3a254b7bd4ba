package org.torneren.webservice;

import java.io.InputStream;
import java.util.Hashtable;

import org.torneren.FSM;
import org.torneren.ResourceInputStream;

/**
 * A transform "[scope:]src->tgt" (names in any case) as a chain of FSM machines, taken from the
 * cache fsmh under "src->tgt" or else loaded through ris and cached there.
 */
public class TransformMap {
	String scope = "*";
	String source, target;
	String virtualFontname;
	FSM[] chain;

	public TransformMap(String transformSpec, ResourceInputStream ris, Hashtable<String, FSM[]> fsmh) throws Exception {
		String spec = transformSpec.toLowerCase();
		int colon = spec.indexOf(':');
		if (colon >= 0) {
			scope = spec.substring(0, colon);
			spec = spec.substring(colon + 1);
		}
		String[] ends = spec.split("->");
		source = ends[0].trim();
		target = ends[1].trim();
		String key = source + "->" + target;
		chain = fsmh.get(key);
		if (chain == null) {
			chain = load(ris);
			fsmh.put(key, chain);
		}
	}

	/** The direct machine if its file opened, else the chain through SLP1 if both files opened. */
	FSM[] load(ResourceInputStream ris) throws Exception {
		if (source.equals(target))
			return new FSM[0];
		InputStream[] iss = ris.getInputStreams(source, target);
		try {
			if (iss.length > 0 && iss[0] != null)
				return new FSM[] { new FSM(iss[0]) };
			if (iss.length == 3 && iss[1] != null && iss[2] != null)
				return new FSM[] { new FSM(iss[1]), new FSM(iss[2]) };
		} finally {
			for (InputStream is : iss)
				if (is != null)
					is.close();
		}
		throw new Exception(String.format("no transcoder for %s->%s", source, target));
	}

	/** The font name of the RTF text this map transcodes. */
	public void setVirtualFontname(String fontname) {
		virtualFontname = fontname;
	}

	public FSM getInitialFSM() {
		return chain[0];
	}

	/** The text run through every machine of the chain. */
	public String transform(String text) {
		for (FSM fsm : chain)
			text = fsm.transform(text);
		return text;
	}
}

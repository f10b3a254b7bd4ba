package utilities;

import java.util.ArrayList;
import java.util.Hashtable;

import org.torneren.Regex;
import org.torneren.StackEntry;

public class PathInfo implements ListNode
{
	/**
	 * Group 1 is the element name, group 2 the attribute name and group 3 the optional value, so
	 * "div[type='x']" gives "div", "type" and "'x'".
	 */
	private static Regex rePredicate = new Regex("", "^(.*)\\[(.*?)(?:=(.*))?\\]");
	/**
	 * Group 1 is the text before the ellipsis, group 2 the text after it up to a slash, and group
	 * 3 an optional /regex/ suffix.
	 */
	private static Regex reIncomplete = new Regex("", "^(.*?)\\s*\\.\\.\\.\\s*([^/]*)(?:/(.*)/)?");
	public String originalPath;
	public String path;
	String start;
	String end;
	ArrayList<PartialInfo> prefixComponents;
	ArrayList<PartialInfo> startComponents;
	ArrayList<PartialInfo> endComponents;
	public String pathNoPredicates;
	public String[] components;
	public ArrayList<PredicateInfo> predicates;
	public ListNode concatenationList;
	public ListNode head;
	public int indexOfCurrentValue = -1;
	public LabelInfo labelInfo;
	
	public ArrayList<ValueInfo> values = new ArrayList<ValueInfo>();
	
	public Hashtable<String,Regex> re = null;	// regular expressions, keyed by field label, for extracting the 
												// information from the values.
	//
	// isPartial is set to true if the path contains an ellipsis (...). Otherwise false.
	public boolean isPartial;
	
	public PathInfo(String path, LabelInfo labelInfo) throws Exception
	{
		this.labelInfo = labelInfo;
		originalPath = path;
		// The /regex/ suffix is stripped and stored in re first, so the ellipsis test and the
		// component split below see only the path portion.
		path = extractRegularExpression(path, labelInfo);
		int idx = path.indexOf("...");
		if(idx != -1)
		{
			createPartialPath(path);
		}
		else
		{
			this.path = path;
			if(path.contains("["))
			{
				// Predicates are taken out per dotted component, so "TEI.text.div[type='x']" gives
				// pathNoPredicates "TEI.text.div" and one predicate with n = 2.
				components = path.split("\\.");
				int len = components.length;
				for(int i = 0;i < len; i++)
				{
					String component = components[i];
					rePredicate.reset(component);
					if(rePredicate.find())
					{
						PredicateInfo pi = new PredicateInfo(i, rePredicate.getGroup(2), rePredicate.getGroup(3));
						if(predicates == null) predicates = new ArrayList<PredicateInfo>();
						predicates.add(pi);
						components[i] = rePredicate.getGroup(1);
					}
				}
				StringBuilder sb = new StringBuilder();
				String delim = "";
				for(String component : components)
				{
					sb.append(String.format("%s%s", delim, component));
					delim = ".";
				}
				pathNoPredicates = sb.toString();
			}
			else pathNoPredicates = path;
		}
		// Entries in re are keyed by field label, so a pattern found here replaces any pattern
		// already stored under the same label.
		InterfaceDefinition.reFormat.reset(path);
		if(InterfaceDefinition.reFormat.find())
		{
			String pattern = InterfaceDefinition.reFormat.getGroup(2);
			if(pattern != null)
			{
				if(re == null) re = new Hashtable<String, Regex>();
				if(labelInfo.label == null) throw new Exception("label element must be the first child of a field element.");
				re.put(labelInfo.label, new Regex("", pattern));
			}
		}
	}

	
	public String extractRegularExpression(String path, LabelInfo li) throws Exception
	{
		InterfaceDefinition.reFormat.reset(path);
		if(InterfaceDefinition.reFormat.find())
		{
			String pattern = InterfaceDefinition.reFormat.getGroup(2);
			if(pattern != null)
			{
				//
				// This path has a regular expression: /your regular expression/
				//
				if(re == null) re = new Hashtable<String, Regex>();
				if(li.label == null) throw new Exception("label element must be the first child of a field element.");
				//
				// The only "special" regular expression is \/ so we translate it here.
				//
				pattern = pattern.replaceAll("\\\\/", "/");
				re.put(li.label, new Regex("", pattern)); // the table is keyed by the field label
			}
			path = InterfaceDefinition.reFormat.getGroup(1); // this is the path portion
		}
		else
		{
			// Every path must match reFormat, so a path that does not match stops construction
			// here.
			throw new Exception(String.format("%s is not a legal path expression", path));
		}
		return path;		
	}
	
	private void createPartialPath(String path) throws Exception
	{
		reIncomplete.reset(path);
		if(reIncomplete.find())
		{
			// Either side may be empty, for example "TEI..." has an empty end, and parsePartial
			// then returns an empty list.
			start = reIncomplete.getGroup(1).trim();
			end = reIncomplete.getGroup(2).trim();
			startComponents = parsePartial(start);
			endComponents = parsePartial(end);
			isPartial = true;
		}
		else throw new Exception(String.format("Something wrong with partial path:%s", path));
	}
	
	public void setRE(String re, LabelInfo li)
	{
		if(this.re == null) this.re = new Hashtable<String, Regex>();
		this.re.put(li.label, new Regex("", re));
	}

	public ListNode getNext() 
	{
		return concatenationList;
	}

	public void setNext(ListNode node) 
	{
		concatenationList = node;
	}

	/**
	 * Adds a value and makes it current; a value already present only becomes current again and
	 * records the catnum once.
	 */
	public void addValue(Hashtable<String, PathInfo> paths, String value, int catnum, String filename, int linenumber) 
	{
		// A path with predicates also feeds its value to the registered path with the same
		// components, but only if that path has no predicates itself.
		if(predicates != null)
		{
			PathInfo nopred = paths.get(pathNoPredicates);
			if(nopred != null && nopred.predicates == null)
			{
				nopred.addValue(paths, value, catnum, filename, linenumber);
			}
		}
		int len = values.size();
		for(int i = 0;i < len; i++)
		{
			ValueInfo vi = values.get(i);
			if(vi.value.equals(value))
			{
				// Changing the current value of a concatenation leaf first flushes the pending
				// concatenated value, so the old leaf value is not lost.
				if(head != null && indexOfCurrentValue != -1)
				{
					// We need to handle a special case. Suppose that we have a partial
					// value that has concatenated values. The leaves are
					// a and b. Suppose that we get the leaf value a again. We need
					// to dump the concatenated value before we set the indexOfCurrentValue.
					dumpConcatenatedValue(paths, catnum, vi);
				}
				indexOfCurrentValue = i;
				if(!vi.catnums.contains(catnum)) vi.catnums.add(catnum);
				return;
			}
		}
		if(head != null && indexOfCurrentValue != -1)
		{
			dumpConcatenatedValue(paths, catnum, null);
		}
		indexOfCurrentValue = values.size();
		ValueInfo vi = new ValueInfo(value, catnum);
		vi.lastfile = filename;
		vi.lastLineNumber = linenumber;
		values.add(vi);
	}

	/**
	 * Rebuilds path from its parts with predicates included; paths without predicates are returned
	 * unchanged.
	 */
	public PathInfo expand(ArrayList<StackEntry> stack)
	{
		if(predicates != null)
		{
			StringBuilder sb = new StringBuilder();
			if(start != null) //ends must be also
			{
				String delim =  "";
				for(PartialInfo pi : startComponents)
				{
					sb.append(String.format("%s%s", delim, pi.toString()));
					delim = ".";
				}
				int first = startComponents.size();
				// The stack entries between the fixed start and end fill the ellipsis. With 1
				// start and 1 end component and a stack of 4, entries 1 and 2 are used.
				int last = stack.size() - endComponents.size() - 1;
				for(int i = first;i <= last;i++)
				{
					StackEntry se = stack.get(i);
					sb.append(String.format("%s%s", delim, se.qName));
					delim = ".";
				}
				for(PartialInfo pi: endComponents)
				{
					sb.append(String.format("%s%s", delim, pi.toString()));
					delim = ".";
				}
			}
			else
			{
				int j = 0;
				String delim = "";
				// Predicates are assumed to be in ascending n order with at most one per
				// component, because only the next unused predicate is checked.
				for(int i = 0;i < components.length; i++)
				{
					sb.append(String.format("%s%s", delim, components[i]));
					delim = ".";
					if(j < predicates.size())
					{
						if(predicates.get(j).n == i)
						{
							sb.append(predicates.get(j).toString());
							j++;
						}
					}
				}
			}
			path = sb.toString();
		}
		return this;
	}
	
	/**
	 * The comparison is order-sensitive: equal predicates in a different order count as different.
	 */
	public boolean predicatesAreSameAs(PathInfo pi)
	{
		if(pi.predicates == null && predicates != null || pi.predicates != null && predicates == null) return false;
		if(pi.predicates == null && predicates == null) return true;
		if(pi.predicates.size() != predicates.size()) return false;
		int len = pi.predicates.size();
		for(int i = 0;i < len; i++)
		{
			if(!pi.predicates.get(i).equals(predicates.get(i))) return false;
		}
		return true;
	}

	/**
	 * This routine appends an attribute name to the path name.
	 * @param ppi  A partial path element whose attribute set causes
	 * the attribute to be appended to the end of the
	 * path.
	 */
	public void fixupAttribute(PathInfo ppi)
	{
		if(ppi.endComponents != null)
		{
			int last = ppi.endComponents.size() - 1;
			String attribute = ppi.endComponents.get(last).attribute;
			if(attribute != null) 
			{
				pathNoPredicates=String.format("%s@%s",pathNoPredicates, attribute);
				path = String.format("%s@%s", path, attribute);
			}
		}
	}
	
	/**
	 * Copies ppi's predicates when this path has none. Otherwise the start and end predicates of
	 * the partial path ppi are mapped onto this path's component indexes.
	 */
	public PathInfo addPredicates(PathInfo ppi)
	{
		if(ppi.predicates != null && predicates == null)
		{
			predicates = new ArrayList<PredicateInfo>();
			for(PredicateInfo pi : ppi.predicates)
			{
				predicates.add(pi);
			}
		}
		else
		{
			if(ppi.startComponents != null)
			{
				int len = ppi.startComponents.size();
				for(int i = 0;i < len; i++)
				{
					PartialInfo partial = ppi.startComponents.get(i);
					if(partial.predicate != null)
					{
						allocateVariables();
						predicates.add(new PredicateInfo(i, partial.predicate.qName, partial.predicate.value));
					}
				}
			}
			if(ppi.endComponents != null)
			{
				int len = ppi.endComponents.size();
				if(components == null)
					components = path.split("\\.");
				// End predicates are aligned to the tail, so with 5 components and 2 end
				// components they get indexes 3 and 4.
				int j = components.length - len;
				for(int i = 0;i < len; i++)
				{
					PartialInfo partial = ppi.endComponents.get(i);
					if(partial.predicate != null)
					{
						allocateVariables();
						predicates.add(new PredicateInfo(j, partial));
					}
					j++;
				}
			}												
		}
		return this;
	}

	private void allocateVariables() 
	{
		if(predicates == null)
			predicates = new ArrayList<PredicateInfo>();
		if(components == null)
			components = path.split("\\.");
	}

	/**
	 * Joins the current values along the concatenation list into one value and adds it to the head
	 * path. willBeReplaced is kept in its list.
	 */
	public void dumpConcatenatedValue(Hashtable<String,PathInfo> paths, int catnum, ValueInfo willBeReplaced)
	{
		if(head == null) return;
		StringBuilder sb = new StringBuilder();
		ListNode node = head;
		PathInfo pi = null;
		int resetLength = 0;
		boolean found = false;
		String lastfile = "";
		int lastLineNumber = 0;
		while(node != null)
		{
			if(node instanceof PathInfo)
			{
				pi = (PathInfo)node;
				if(pi.indexOfCurrentValue != - 1)
				{
					ValueInfo v = pi.values.get(pi.indexOfCurrentValue);
					lastfile = v.lastfile;
					lastLineNumber = v.lastLineNumber;
					sb.append( v.value);
					//
					// Don't remove the willBeReplaced value. We will need it if we add the other concatenation value
					// and remove it.
					//
					if(v != willBeReplaced)
						pi.values.remove(pi.indexOfCurrentValue);
					pi.indexOfCurrentValue = -1;
					found = true;
				}
				else sb.setLength(resetLength);
			}
			else
			{
				Delimiter d = (Delimiter)node;
				// The buffer length before the delimiter is remembered so that a following leaf
				// with no value can remove the delimiter again.
				resetLength = sb.length();
				sb.append(d.value);
			}
			node = node.getNext();
		}
		//
		// add the concatenated value to the head of the list
		//
		if(found)
		{
			pi = (PathInfo)head;
			String partialValue = sb.toString();
			pi.addValue(paths, partialValue, catnum, lastfile, lastLineNumber);
			pi.indexOfCurrentValue = -1;
		}
	}
	
	public void checkConcatenation(Hashtable<String,PathInfo> paths, int catnum)
	{
		if(predicates != null)
		{
			PathInfo pi = paths.get(pathNoPredicates);
			if(pi != null)
			{
				pi.checkConcatenation(paths, catnum);
			}
		}
		ListNode node = null;
		// Nothing is joined until every leaf in the list has a current value. Each consumed value
		// is then removed from its leaf.
		if(head == null) return;
		node = head;
		while(node != null)
		{
			if(node instanceof PathInfo)
			{
				PathInfo pi = (PathInfo)node;
				if(pi.indexOfCurrentValue == -1) return; // don't have a value
			}
			node = node.getNext();
		}
		node = head;
		StringBuilder sb = new StringBuilder();
		PathInfo pi = null;
		String lastfile = "";
		int lastLineNumber = 0;
		while(node != null)
		{
			if(node instanceof PathInfo)
			{
				pi = (PathInfo)node;
				sb.append(pi.values.get(pi.indexOfCurrentValue).value);
				pi.values.remove(pi.indexOfCurrentValue);
				pi.indexOfCurrentValue = -1;
			}
			else
			{
				Delimiter d = (Delimiter)node;
				sb.append(d.value);
			}
			node = node.getNext();
		}
		pi = (PathInfo)head;
		// The file and line stay "" and 0 here, since no leaf's location is copied.
		pi.addValue(paths, sb.toString(), catnum, lastfile, lastLineNumber);
		pi.indexOfCurrentValue = -1;
	}
	
	/**
	 * This function determines whether this pathInfo matches the current stack.
	 * Partial paths are matched by their start and end components.
	 * This function handles predicates. 
	 * @param pathStack
	 * @param simplePath
	 * @return true if the path matches
	 */
	public boolean matches(ArrayList<StackEntry> pathStack, String simplePath)
	{
		// Partial paths match on start and end, paths with predicates match per component, and all
		// others need an exact match with the path as written, less any /regex/ suffix.
		if(isPartial) return partialMatches(pathStack);
		if(components != null && predicates != null)
			return matches(pathStack);
		return simplePath.equals(path);
	}
	
	/**
	 * This function determines whether this pathInfo matches the current stack.
	 * Only call it for paths that are NOT partial paths.
	 * @param pathStack
	 * @return true if the components and predicates match
	 */
	public boolean matches(ArrayList<StackEntry> pathStack)
	{
		if(predicates == null) return true; // This is not correct but life goes on.
		// The stack depth must equal the component count; deeper stacks only satisfy
		// prefixMatches.
		if(pathStack.size() != components.length) return false;
		int len = components.length;
		for(int i = 0;i < len; i++)
		{
			String component = components[i];
			if(!component.equals(pathStack.get(i).qName)) return false;
		}
		for(PredicateInfo pi : predicates)
		{
			StackEntry se = pathStack.get(pi.n);
			// An element with no attributes fails only a predicate that requires a value; "*"
			// accepts any value that is present, and a "-name" predicate (null value) none.
			if(se.atthash == null)
			{
				if(pi.value != null) return false;
			}
			else
			{
				String value = se.atthash.get(pi.attributeName());
				if(value == null)
				{
					if(pi.value != null) return false;
				}
				else
				{
					if(pi.value == null) return false;
					if(pi.value.equals("*")) continue;
					if(!value.equals(pi.value))
						return false;
				}
			}
		}
		return true;
	}
	
	private boolean partialMatches(ArrayList<StackEntry> pathStack)
	{
		return startsWith(pathStack) && endsWith(pathStack);
	}

	public boolean prefixMatches(ArrayList<StackEntry>  pathStack)
	{
		if(isPartial) return partialMatches(pathStack);
		if(components == null)
		{
			//
			// This path has no predicates, so the point of all this is to see
			// whether the pathStack stack starts with the components of the path.
			//
			if(prefixComponents == null)
			{
				String[] cmp = path.split("\\.");
				prefixComponents = new ArrayList<PartialInfo>();
				for(String component : cmp)
				{
					prefixComponents.add(new PartialInfo(component, null));
				}
			}
			
			// Okay, prefixComponents.size() must be less than or equal to the pathStack.size();
			// If it isn't, we can immediately return false 

			if(prefixComponents.size() > pathStack.size()) return false;
			//
			// We now only check for equality. Nothing fancy unless we have predicates.
			//
			int len = prefixComponents.size();
			for(int i = 0;i < len; i++)
			{
				PartialInfo partial = prefixComponents.get(i);
				if(!partial.component.equals(pathStack.get(i).qName)) return false;
			}
		}
		else
		{
			// so we have some predicates to match.
			if(components.length > pathStack.size()) return false;
			int len = components.length;
			for(int i = 0;i < len; i++)
			{
				String component = components[i];
				if(!component.equals(pathStack.get(i).qName)) return false;
			}
		}
		if(predicates != null)
		{
			for(PredicateInfo pi : predicates)
			{
				StackEntry se = pathStack.get(pi.n);
				if(se.atthash == null)
				{
					if(pi.value != null) return false;
				}
				else
				{
					String value = se.atthash.get(pi.attributeName());
					if(value == null)
					{
						if(pi.value != null) return false;
					}
					else
					{
						// A "-name" predicate (null value) requires the attribute to be absent.
						if(pi.value == null) return false;
						if(pi.value.equals("*"))
						{
							//
							// matches regardless
							//
							continue;
						}
						if(!value.equals(pi.value))
							return false;
					}
				}
			}
			return true;
		}
		return true;
		
	}
	
	/**
	 * tests whether the pathStack starts with the text before the ... part of the partial path. 
	 * For example, TEI... would have start="TEI".
	 * @param pathStack
	 * @return true if the start components and their predicates match
	 */
	public boolean startsWith(ArrayList<StackEntry>  pathStack)
	{
		// A predicate with a null value requires the attribute to be absent.
		if(pathStack.size() < startComponents.size()) return false;
		int len = startComponents.size();
		String stackComponent = "";
		for(int i = 0;i < len; i++)
		{
			stackComponent = pathStack.get(i).qName;
			if(!stackComponent.equals(startComponents.get(i).component)) return false;
		}

		len = startComponents.size();
		for(int i = 0;i < len; i++)
		{
			PartialInfo pi = startComponents.get(i);
			if(pi.predicate != null)
			{
				StackEntry se = null;
				Hashtable<String,String> stackAttributes = null;
				String stackValue = "";
				se = pathStack.get(i);
				stackAttributes = se.atthash;
				if(stackAttributes == null)
				{
					if(pi.predicate.value != null) return false;
				}
				else
				{
					stackValue = stackAttributes.get(pi.predicate.attributeName());
					if(pi.predicate.value == null)
					{
						if(stackValue != null) return false;
					}
					else
					{
						if(pi.predicate.value.equals("*")) continue;
						if(!pi.predicate.value.equals(stackValue))
							return false;
					}
				}
			}
		}
		
		//
		// So we have the same components and the predicates match, we say yes.
		//
		return true;
	}
	
	// test whether the end of pathStack matches the end components.
	public boolean endsWith(ArrayList<StackEntry>  pathStack)
	{
		int stackSize = pathStack.size();
		//
		// We can bail early for a very common case
		//
		if(stackSize < endComponents.size()) return false;
		// need to check components and then predicates.
		int len = endComponents.size();
		int n;
		StackEntry se = null;
		String stackComponent = "";
		for(int i = 0;i < len; i++)
		{
			// Counts from the end of the stack: with a stack of 6 and 2 end components, indexes 4
			// and 5 are checked.
			n = stackSize - (len - i);
			se = pathStack.get(n);
			stackComponent = se.qName;
			PartialInfo partial = endComponents.get(i);
			if(!stackComponent.equals(partial.component)) return false;
			// An end component naming an attribute requires that attribute to be present on the
			// stack element.
			if(partial.attribute != null)
			{
				if(se.atthash == null || se.atthash.get(partial.attribute) == null) return false;
			}
		}
		len = endComponents.size();
		for(int i = 0;i < len; i++)
		{
			PartialInfo pi = endComponents.get(i);
			if(pi.predicate != null)
			{
				StackEntry se1 = null;
				Hashtable<String,String> stackAttributes = null;
				n = stackSize - (len - i);
				String stackValue = "";
				se1 = pathStack.get(n);
				stackAttributes = se1.atthash;
				if(stackAttributes == null)
				{
					if(pi.predicate.value != null) return false;
				}
				else
				{
					//
					// A predicate name starting with a dash is a negative attribute,
					// so the dash is stripped before looking the attribute up.
					//
					stackValue = stackAttributes.get(pi.predicate.attributeName());
					if(pi.predicate.value == null)
					{
						if(stackValue != null) return false;
					}
					else
					{
						if(pi.predicate.value.equals("*")) continue;
						if(!pi.predicate.value.equals(stackValue))
							return false;
					}
				}
			}
		}
		
		//
		// So we have the same components and the predicates match, we say yes.
		//
		return true;
	}
	
	/**
	 * True when the path ends in an attribute. For partial paths this is the last end component;
	 * otherwise it is any "@" in the path.
	 */
	public boolean attributeContainer()
	{
		if(isPartial)
		{
			int len = endComponents.size();
			if(len > 0)
			{
				return endComponents.get(len - 1).attribute != null;
			}
			return false;
		}
		return path.contains("@");
	}
	
	/**
	 * Predicate indexes here are relative to the affix, not to the full stack; an empty affix
	 * gives an empty list.
	 */
	ArrayList<PartialInfo> parsePartial(String affix)
	{
		ArrayList<PartialInfo> result = new ArrayList<PartialInfo>();
		if(affix.length() > 0)
		{
			String[] affixNodes = affix.split("\\.");
			int len = affixNodes.length;
			String component;
			PartialInfo partialInfo;
			PredicateInfo pi = null;
			for(int i = 0;i < len; i++) 
			{
				//
				// break down the predicate for the partial path.
				//
				pi = null;
				component = affixNodes[i];
				rePredicate.reset(component);
				if(rePredicate.find())
				{
					component = rePredicate.getGroup(1);
					pi = new PredicateInfo(i, rePredicate.getGroup(2), rePredicate.getGroup(3));
				}
				partialInfo = new PartialInfo(component, pi);
				result.add(partialInfo);				
			}
		}
		return result;
	}
}

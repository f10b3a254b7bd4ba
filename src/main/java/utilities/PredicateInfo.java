package utilities;

public class PredicateInfo 
{
	int n;
	String qName;
	String value;
	
	/**
	 * A bare name means any value ("*"), and a bare "-name" means the attribute must be absent
	 * (null). A given value must be quoted with matching quotes, so "'x'" becomes x.
	 */
	public PredicateInfo(int n, String qName, String value)
	{
		this.n = n;
		this.qName = qName;
		boolean okay = false;
		if(value == null)
		{
			if(qName.charAt(0) == '-')
			{
				//
				// the attribute does not match the following string.
				//
				value = null;
			}
			else value = "*"; // treat regardless
			okay = true;
		}
		else
		{
			char ch = value.charAt(0);
			if(ch == '\'' || ch == '"')
			{
				//
				// attribute value enclosed in quotes
				//
				int last = value.length() - 1;
				if(last > 0 && value.charAt(last) == ch)
				{
					value = value.substring(1, last);
					okay = true;
				}
			}
		}
		if(okay)
		{
			this.value = value;
		}
		else
		{
			System.out.format("Syntax error: %s=%s\n", qName, value);
			// An unquoted value or quotes that do not match are reported and stored as "?".
			this.value = "?";
		}
	}

	public PredicateInfo(int n, PartialInfo partial)
	{
		this.n = n;
		this.qName = partial.predicate.qName;
		this.value = partial.predicate.value;
	}
	
	/**
	 * The attribute the predicate looks up: the name without the dash of a "-name" predicate.
	 */
	String attributeName()
	{
		if(qName.charAt(0) == '-')
		{
			return qName.substring(1);
		}
		return qName;
	}

	@Override
	public boolean equals(Object obj)
	{
		PredicateInfo pi = (PredicateInfo)obj;
		// Two predicates are equal only if they sit at the same component index and have the same
		// name and value.
		return pi.n == n && pi.qName.equals(qName) && (pi.value == null ? value == null : pi.value.equals(value));
	}
	public String toString()
	{
		StringBuilder sb = new StringBuilder("[");
		sb.append(qName);
		// "*" and null are both written as a bare [name].
		if(value != null && !value.equals("*"))sb.append(String.format("=%s", value));
		sb.append("]");
		return sb.toString();
	}
}

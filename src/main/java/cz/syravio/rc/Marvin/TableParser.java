package cz.syravio.rc.Marvin;

/**
 * Turns HTML, starting at the given index, into plain text.
 */
public class TableParser {
	StringBuilder res=new StringBuilder();
	String str;
	int pos,max;
	
	TableParser(String str,int pos){
		this.str=str;
		this.pos=pos;
		max=str.length()-1;
	}
	
	static String stripHTML(String s){
		// Raw newlines are removed first so the newlines added for <br> survive.
		return s.replace("\n","").replace("<br>","\n").replace("&amp;", "&").replace("&nbsp;", "\u00A0").replace("&gt;", ">").replace("&lt;","<").replace("&pound;","\u00A3");
	}
	
	// Flattens an HTML table into text lines: cells joined by ": ", rows by newlines
	String getText(){
		String text,tag;
		int i;
		String line="";
		do {
			i=pos;
			while(str.charAt(pos++)!='<'&&pos<=max);
			// pos is past the '<', or past the end where no tag follows the text
			text=str.substring(i,str.charAt(pos-1)=='<'?pos-1:pos);
			text=stripHTML(text);
			line+=text;
			if (pos>max)
				break;
			
			i=pos;
			while(str.charAt(pos++)!='>'&&pos<=max);
			tag=str.substring(i,pos-1).toUpperCase();
			// Only the tag name counts, so <TD class=x> matches TD.
			int spaceIndex=tag.indexOf(' ');
			if (spaceIndex>=0)
				tag=tag.substring(0,spaceIndex);
			if (tag.equals("TD")) {
				if (line.length()>0)
					line+=": ";
			} else
			if (tag.equals("TR")) {
				// Empty rows add no blank line.
				if (line.length()>0) {
					res.append(line);
					res.append("\n");
					line="";
				}
			} else
			if (tag.equals("/TABLE"))
				break;
		} while(pos<=max);
		res.append(line);
		return res.toString();
	}	
}

/*
 * Turns a link fragment into a display name plus query URL, and a raw description into plain text.
 */
package cz.syravio.rc.Marvin;

import android.net.Uri;

class App {
	public String name,url,desc;
	  
	/**
	 * The name is the text between the first '>' and the first '<' (which must come after it), and
	 * the URL value runs from after the first '=' to the character before '>'; for id=abc">Game<
	 * that gives Game and abc. Without all three markers the whole string is the name and url
	 * stays null; an empty d leaves desc null.
	 */
	App(String s,String d,boolean regexp) {
		int i,r=s.indexOf('=');
	  	int e=s.indexOf('>');
	  	int b=s.indexOf('<');
	  	if((e>=0)&&(r>=0)&&(b>=0)) {
	  		this.name=TableParser.stripHTML(s.substring(e+1,b));
	  		url=regexp?"infoseek.cgi?regexp=":"infoseekid.cgi?id=";
	  		url+=Uri.encode(s.substring(r+1,e-1),"?=&+'%");
	  	}
	  	else this.name=s;

	  	if(d.length()>0) {
		  	// The regexp form puts two spaces in place of each tag and drops text after an
		  	// unclosed '<'; the other keeps the first line before any tag, with single spaces.
		  	if(regexp) {
		  		boolean tag=false;
		  		StringBuilder dsc=new StringBuilder();
		  		for(i=b=0;i<d.length();) {
		  			char c=d.charAt(i);
		  			if(c=='<') {
		  				tag=true;
		  				if(i>b) dsc.append(d.substring(b, i)+"  ");
		  				i++;
		  				continue;
		  			}
		  			if(tag) if(c=='>') {
		  				tag=false;
		  				b=i+1;
		  			}
		  			i++;
		  		}
		  		if(!tag) if(i>b) dsc.append(d.substring(b, i));
		  		desc=TableParser.stripHTML(dsc.toString());
		  	}
		  	else {
			  	i=d.indexOf('\n');
			  	if(i>=0) d=d.substring(0,i);
			  	i=d.indexOf('<');
			  	if(i>=0) d=d.substring(0,i);
			  	d=TableParser.stripHTML(d);
			  	String dx[]=d.split(" ");
			  	desc="";
			  	for(i=0;i<dx.length;i++) if(dx[i].length()>0) desc+=dx[i]+" ";
		  	}
	  	}
	}

	public String toString() { 
		return name;
	}
}

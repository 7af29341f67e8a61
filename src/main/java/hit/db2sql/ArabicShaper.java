package hit.db2sql;

/**
 * ArabicShaper provides helper methods that classify Arabic characters and
 * determine their joining context for shaping.
 *
 */

public class ArabicShaper
{

public boolean matchesForm(char ch, char set){
		boolean result=false; 
		switch (set)
		{
		case 'a':
		case 'A':
				switch (ch)
				{ 
					// right joins
					case ((char)0x628):
					case ((char)0x62A):
					case ((char)0x62B):
					case ((char)0x62C):
					case ((char)0x62D):
					case ((char)0x62E):
					case ((char)0x633):
					case ((char)0x634):
					case ((char)0x635):
					case ((char)0x636):
					case ((char)0x637):
					case ((char)0x638):
					case ((char)0x639):
					case ((char)0x63A):
					case ((char)0x641):
					case ((char)0x642):
					case ((char)0x643):
					case ((char)0x644):
					case ((char)0x645):
					case ((char)0x646):
					case ((char)0x647):
					case ((char)0x64A):
					case ((char)0x626): //hamza above
					result=true;
					break;
				default:
					result=false;break;
				}
				break;
		case 'b':
		case 'B':
				switch (ch)
				{ 
					// isolated joins
					case ((char)0x621): // hamza
					result=true;break;
					default:
					result=false;break;
				}
				break;
		case 'c':
		case 'C':
				switch (ch)
				{ 
					// left joins
					 case ((char)0x622):
					 case ((char)0x623):
					 case ((char)0x625):
					 case ((char)0x627): // bare alef
					 case ((char)0x624): // waw hamza
					 case ((char)0x648): // waw
					 case ((char)0x62F): // dal
					 case ((char)0x631): // ra
					 case ((char)0x632): // raa
					 case ((char)0x630): // *dal
					result=true;break;
				default:
					result=false;break;
				}
				break;
		case 'D':
		case 'd':
				switch (ch)  //does not join to next character
				{ 
					 case ((char)0x62F): // dal
					 case ((char)0x630): // *dal
					 case ((char)0x631): // ra
					 case ((char)0x632): // raa
					 case ((char)0x648): // waw
					 case ((char)0x624): // waw hamza
	                 case ((char)0x629): // ta marbuta
					result=true;break;
				default:
					result=false;break;
				}
				break;
		case 's':
		case 'S':
				switch (ch)  
				{ 
					 case ((char)'!'):
					 case ((char)'"'):
					 case ((char)'#'):
					 case ((char)'$'):
					 case ((char)'%'):
					 case ((char)'&'):
					 case ((char)'\''):
					 case ((char)'('):
					 case ((char)')'):
					 case ((char)'*'):
					 case ((char)'+'):
					 case ((char)','):
					 case ((char)'-'):
					 case ((char)'.'):
					 case ((char)'/'):
					 case ((char)':'):
					 case ((char)';'):
					 case ((char)'<'):
					 case ((char)'='):
					 case ((char)'>'):
					 case ((char)'?'):
					 case ((char)'@'):
					 case ((char)'['):
					 case ((char)'\\'):
					 case ((char)']'):
					 case ((char)'^'):
					 case ((char)'_'):
					 case ((char)'`'):
					 case ((char)'{'):
					 case ((char)'|'):
					 case ((char)'}'):
					 case ((char)'~'):
					 case ((char)127):
					result=true;break;
					default:
					result=false;break;
				}
				break;
		case 't':
		case 'T':
				switch (ch)
				{ 
					 case ((char)0xD2): 
					 case ((char)0xD3):
					 case ((char)0xD4):
					 case ((char)0xD5):
					 case ((char)0xFF):
					 case ((char)0xD9):
					 case ((char)0xDA):
					 case ((char)0xDB):
					 case ((char)0xDC):
					 case ((char)0xB2):
					result=true;break;
					default:
					result=false;break;
				}
		default:
			
		}
		return result;
	}
	
	public int getJoiningType(String stringToShape,int I){
		int joiningType=0;
		//First
				if(I==0){
					if(stringToShape.length() > 1){
						if (stringToShape.charAt(I+1)==' ' || matchesForm(stringToShape.charAt(I+1),'b' ) || !isArabicLetter(stringToShape.charAt(I+1) ))
						{	// i am first and disjoin
							joiningType=-1;
						}else
						{ // i am first and right join 
							joiningType=0;
						}
					}else{
						joiningType=-1; // word is one letter
					}
				}
				//Last
				if(I==(stringToShape.length()-1)){
					if(stringToShape.length() > 1){
						if (stringToShape.charAt(I-1)==' ' || matchesForm(stringToShape.charAt(I-1),'c' ) || matchesForm(stringToShape.charAt(I-1),'b' ) || !isArabicLetter(stringToShape.charAt(I-1) ))
						{
							joiningType= -1; // last and prev. is not  arabic or broken word
						}else
						{
							joiningType= 3; // last and not first and prev joins
						}
					}else{
						joiningType= -1; // one letter word so last
					}
				}
				// middle
				if(I>0&&I<stringToShape.length()-1){
					if (isArabicLetter(stringToShape.charAt(I-1)))	{
						if (isArabicLetter(stringToShape.charAt(I+1)))	{ // not broken word
							if (matchesForm(stringToShape.charAt(I-1),'c' ))	{
								if (matchesForm(stringToShape.charAt(I+1),'b' ))	{
									joiningType= -1; // next is hamza
								}else{
									joiningType= 0; // previous does not join left so this letter starts a new join
								}
							}else{ 
								if (matchesForm(stringToShape.charAt(I-1),'b' )){
									if (matchesForm(stringToShape.charAt(I+1),'b' ))	{
										joiningType= -1; // next is hamza
									}else{
										joiningType= 0; // previous is hamza so this letter starts a new join
									}
								}else{
									joiningType= matchesForm(stringToShape.charAt(I+1),'b') ? 3 : 2; // next is hamza: final
								}
							}
						}  else{
							if (matchesForm(stringToShape.charAt(I-1),'c' ) || matchesForm(stringToShape.charAt(I-1),'b' ))	{
								joiningType= -1; // next is broken word
							}else{
								joiningType= 3; // middle and not first and not broken word so regular
							}
						}
					}else{ // prev is not arabic
						if (isArabicLetter(stringToShape.charAt(I+1)))	{
							if (matchesForm(stringToShape.charAt(I+1),'b' ))	{
								joiningType= -1; // next is hamza
							}else{
								joiningType= 0; // previous not arabic but next is left joinable regular so disjoin
							}
						}else{
							joiningType= -1; //both prev and next are not arabic
						}
					}
				}
				return joiningType;
	}
	//
	// This routine returns true if it detects an initialized context and false if it does not. 
	//

	public boolean isJoiningContext(String resultString, int I){
	
		boolean decision; 
		if (hasArabicBefore(resultString, I)) {
			 decision=true; 
		 }else {
			if (hasLatinBefore(resultString, I)) {
				decision=false; 
			  }else {
				
				if (hasArabicAfter(resultString, I)) {
					decision=true; 
				  }else {
					  decision=false; 
					  
				  } 
					  
			  }
		}
		return decision; 
	}
	public boolean isArabicLetter(char ch){
		if(ch>=0x600&&ch<=0x6ff)
			return true;
		else return false;
	}
	public boolean joinsPrevious(String resultString, int I){
		boolean joins=false;
		//Last
		if(I==(resultString.length()-1)){
			if(resultString.charAt(I-1)==' '){
				joins=false; 			
					}else{
			 if (matchesForm(resultString.charAt(I-1),'a')) { // previous joins to the left
				joins=true; 
			 }else{
				 joins=false;
			 }
			}
		}
		//Middle
		if(I>0&&I<(resultString.length()-1)){
			if (matchesForm(resultString.charAt(I-1),'a') ) { // previous joins to the left
				joins=true; 
			}else{
				joins=false;
			}
			
		}
		return joins;
	}
	// returns true if the letter at I sits between a previous letter that joins to the left
	// and a next Arabic letter that takes a join, so it takes its medial form
	public boolean isMedialContext(String resultString, int I){
		boolean decision=false;
		if(I>0&&I<(resultString.length()-1)){
			if (joinsPrevious(resultString, I) && isArabicLetter(resultString.charAt(I+1)) && !matchesForm(resultString.charAt(I+1),'b')) {
				decision=true;
			}
		}
		return decision;
	}
	// returns true if the first letter after I that is not a symbol is arabic
	 public boolean hasArabicAfter( String resultString, int I)
	{	
		boolean bhas=false;
	for (int J = I+1; J < resultString.length(); J++)
           {
			   if((Character.isLetter(resultString.charAt(J)))&&(!matchesForm(resultString.charAt(J),'S' ))){	
					if (isArabicLetter(resultString.charAt(J)))
					{
						return true; 
					}
					else if (isLatinLetter(resultString.charAt(J)))
					  return false; 
				   } 
			   }
	   return bhas; 
	}
	
	 public boolean nextLetterIsLatin( String resultString, int I)
	{	boolean bLatin =false;
		
	for (int J = I+1; J < resultString.length(); J++)
           {
				if((Character.isLetter(resultString.charAt(J)))){
					 if (isLatinLetter(resultString.charAt(J)))
					  {
						bLatin=true;
						}
					  else
					  {
						bLatin=false;
					  }
					break;
			   }
					
		}
	   return bLatin; 
	}

	public boolean hasArabicBefore( String resultString, int I)
	{	
		boolean bhas=false;

		for (int J = I-1; J >=0 ; J--)
           {
			   if((Character.isLetter(resultString.charAt(J)))&&(!matchesForm(resultString.charAt(J),'S' ))){	
					if (isArabicLetter(resultString.charAt(J)))
					{
						return true; 
					}
					else if (isLatinLetter(resultString.charAt(J)))
					  return false; 
				   } 
			   }
		return bhas;
	}
	// returns true if the nearest letter before I is latin
	 public boolean hasLatinBefore( String resultString, int I)
	{	boolean bLatin =false;

		for (int J = I-1; J >=0 ; J--)
           {
			   if((Character.isLetter(resultString.charAt(J)))){	
					 if (isLatinLetter(resultString.charAt(J)))
					 {
						return true;
					 }
					 else if (isArabicLetter(resultString.charAt(J)))
					 		{
						 		    return false;
					 		}
			   
		        } 
           }
	   return bLatin; 
	}
	 public boolean isLeftJoinable( String resultString, int i)
	{	
		boolean bJoin =false;
		if(i==0) // first
		{
			if (isArabicLetter(resultString.charAt(i)))
			{
				bJoin =true;
			}
			else
			{
				bJoin =false;
			}

		}
		else if (isArabicLetter(resultString.charAt(i)))
		{
			bJoin =true; 
		}
		else if ((matchesForm(resultString.charAt(i),'t' )))
		{
			if (hasArabicBefore( resultString, i))
			{
				bJoin =true;
			}
			else
			{
				bJoin =false;
			}
		}
		
		else if ((resultString.charAt(i)==' '))
		{
			if ( hasArabicBefore( resultString, i)&&(!nextLetterIsLatin( resultString, i))&&(resultString.substring(i,resultString.length()).trim().length()>0) )//not broken word
			{
				bJoin =true;
			}
			else
			{
				bJoin =false;
			}
		}
		else if (matchesForm(resultString.charAt(i),'s' ))
		{
			if (hasArabicBefore( resultString, i) && hasArabicAfter(resultString, i))
			{
				bJoin =true;
			}
			else
			{
				bJoin =false;
			}
		} 
		return bJoin; 
	}
	 public boolean isLeftJoinableDigit( String resultString, int i)
		{	
			boolean bJoin =false;
			if(i==0) // first
			{
				if (isArabicLetter(resultString.charAt(i)))
				{
					bJoin =true;
				}
				else
				{
					bJoin =false;
				}

			}
			else if (isArabicLetter(resultString.charAt(i)))
			{
				bJoin =true; 
			}
			else if (Character.isDigit(resultString.charAt(i)))
			{
				if (hasArabicBefore( resultString, i))
				{
					bJoin =true;
				}
				else
				{
					bJoin =false;
				}
			}
			else if ((resultString.charAt(i)==' '))
			{
				if ( hasArabicBefore( resultString, i)&&(!nextLetterIsLatin( resultString, i))&&(resultString.substring(i,resultString.length()).trim().length()>0) )//not broken word
				{
					bJoin =true;
				}
				else
				{
					bJoin =false;
				}
			}
			else if (matchesForm(resultString.charAt(i),'s' ))
			{
				if (hasArabicBefore( resultString, i) && hasArabicAfter(resultString, i))
				{
					bJoin =true;
				}
				else
				{
					bJoin =false;
				}
			} 
			return bJoin; 
		}

		public boolean isRightJoinable( String resultString, int i)
	{
		boolean decision = false;

		if (i==0) // first
		{
			if (isLatinLetter(resultString.charAt(i)))
			{
				decision=true;
			}
				else
			{
				decision=false;
		   }
		} 
		else if  (isLatinLetter(resultString.charAt(i)))
		{
			decision=true;
		}
		else if (Character.isDigit(resultString.charAt(i))) 
		{
			if ( hasLatinBefore(resultString,i)==true) 
			{
			decision=true;
		    }
			else
			{
			   decision=false;
			}
	    }
		else if ( (resultString.charAt(i)==' '))
		{ 
		    if ( hasLatinBefore(resultString,i)==true)
			{
				decision=true;
	        }
		    else
		    {
			   decision=false;
		    }
		} 
		else if (matchesForm(resultString.charAt(i),'s' ))
		{ 
		    if (  hasLatinBefore(resultString,i)==true) 
			{
			decision=true;
		    }
			else
			{
			   decision=false;
			}
		} 
    return decision; 
	}

	 public boolean isLatinLetter(char ch){
		if(ch>=0&&ch<=0x7f&&!Character.isDigit(ch)&&ch!=' '&&!matchesForm(ch,'S' ))
			return true;
			else return false;
	}
	public boolean isFollowedByAlef(String resultString, int i){
		boolean decision = false;

		if (i < resultString.length()-1 )
		{
			if ((resultString.charAt(i+1))=='\u0627'  ||(resultString.charAt(i+1))=='\u0622'||(resultString.charAt(i+1))=='\u0623'||(resultString.charAt(i+1))=='\u0625') 
			{
				decision = true; 
			}
			else
			{
				decision=false;
			}

		}
		
		return decision ;

	} 
	public String removeDigitSpaces(String stringToShape, String resultString){
		boolean decision = true;
		int stp =0, rtp = 0;

		int slen = stringToShape.length();
		int rlen = resultString.length();
		if (slen < rlen)
		{
			resultString = resultString.trim(); 
			char[] mychar = new char[resultString.length()]; //final string after removing spaces
			rlen = resultString.length();
			int i =0, j=0; //starting at both the strings charecter 0
			for (i=0, j=0; i < rlen; i++)
			{
				decision =matchesForm(resultString.charAt(i),'D' );
			
				if (decision == true && i != rlen-1)
				{
					mychar[j] = resultString.charAt(i); //temp[i] =original[i]
					
					if (resultString.charAt(i+1) == ' ') // if ith+1 char is space itself then skip that and dont copy in the final string
						i++;
					
				} else 
				{
					mychar[j] = resultString.charAt(i); //temp[i] =original[i]
					
				}
				j++;
			}
	
		resultString = new String(mychar, 0, j);
		}

		return resultString;

	}


	 public char getAlefGlyph( String resultString, int i)
	{
		// glyph chosen by the alef variant that follows position i
		char nShapeChar = (char)32;

		if (i==0)
		{
			if ((resultString.charAt(i+1))=='\u0627')
			{
				nShapeChar = (char)189;
			}
			if ((resultString.charAt(i+1))=='\u0622')
			{
				nShapeChar = (char)165;
			}
			if ((resultString.charAt(i+1))=='\u0623')
			{
				nShapeChar = (char)169;
			}
			if ((resultString.charAt(i+1))=='\u0625')
			{
				
				nShapeChar = (char)189;
				
			}
		}
		else if (joinsPrevious(resultString,i))			{
			if ((resultString.charAt(i+1))=='\u0627')
			{
				nShapeChar =(char)190;
			}
			if ((resultString.charAt(i+1))=='\u0622')
			{	
				nShapeChar = (char)183;
			}
			if ((resultString.charAt(i+1))=='\u0623')
			{
				nShapeChar =(char)167;
			}
			if ((resultString.charAt(i+1))=='\u0625')
			{
				
				nShapeChar = (char)190;
				
			}
		}
		else{
			if ((resultString.charAt(i+1))=='\u0627')
			{
				nShapeChar = (char)189;
			}
			if ((resultString.charAt(i+1))=='\u0622')
			{
				nShapeChar = (char)165;
			}
			if ((resultString.charAt(i+1))=='\u0623')
			{
				nShapeChar = (char)169;
			}
			if ((resultString.charAt(i+1))=='\u0625')
			{
				
				nShapeChar = (char)189;
				
			}
		}
				
		return nShapeChar;
	}

	


	public boolean containsArabic (String txt ) { 
		boolean decision = false;
		for (int i = 0; i < txt.length(); i++)
        {
			if ( isArabicLetter(txt.charAt(i))) 
            {
                decision = true;
				break; // out of the for loop 
            } 
		}
		return decision; 
	}
}

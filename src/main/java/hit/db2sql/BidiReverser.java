package hit.db2sql;

import java.util.Stack;

/**
 * Reordering helpers used to convert strings between logical and visual order.
 */
public final class BidiReverser {

	ArabicShaper classifier = new ArabicShaper();

	// reverses the order of all characters
	public String reverse(String input)
	{
		int counter = 0;

		char[] faceval = new char[input.length()];

		for (counter = 0; counter < input.length(); counter++)
		{
			faceval[input.length() - 1 - counter] = input.charAt(counter);
		} // end for
		return new String(faceval);
	}

	/*
	Reverses each run of left joinable characters, keeping digit runs
	inside a run in their original order.
	*/
	public String reverseLeftRuns(String input)
	{
		int counter;

		Stack faceval;
		faceval = new Stack();
		char temp[] = new char[input.length()];

		for (counter = 0; counter < input.length(); counter++)
		{

			if (classifier.isLeftJoinable(input, counter) == true)
			{
				//Currently reading a left joinables
				faceval.push(new Character(input.charAt(counter)));
			} // end if

			else if (faceval.size() != 0)
			{

				//We have a currently open run of left Joinable arrays so now i
				// finish the run
				// and write out the encapsulated String or Sub-String onto the
				// char array.
				faceval = reverseStack(faceval);
				int faceinnerloop = faceval.size();
				for (int ccounter = 0; ccounter < faceinnerloop; ccounter++)
				{
					temp[(counter - faceinnerloop) + ccounter] = ((Character) faceval
							.pop()).charValue();
				} // end inner for loop

				//Now write out the run stopper.
				temp[counter] = (char) input.charAt(counter);

			} // end else if
			else
			{
				// currently not reading a left joinable array so
				//i just copy the info across temp.
				temp[counter] = (char) input.charAt(counter);

			} // end else

		}

		//Need to now catch the sub-string at the end of the word
		if (faceval.size() != 0)
		{

			//We have a currently open run of left Joinable arrays so now i
			// finish the run
			//and write out the encapsulated String or Sub-String onto the char
			// array.
			faceval = reverseStack(faceval);
			int faceinnerloop = faceval.size();
			for (int ccounter = 0; ccounter < faceinnerloop; ccounter++)
			{
				temp[(counter - faceinnerloop) + ccounter] = ((Character) faceval
						.pop()).charValue();
			} // end inner for loop

		} // end if

		return new String(temp);
	}

	/*
	Reverses each run of characters accepted by isLeftJoinableDigit, keeping
	digit runs inside a run in their original order.
	*/
	public String reverseRightRuns(String input)
	{
		int counter;

		Stack faceval;
		faceval = new Stack();
		char temp[] = new char[input.length()];

		for (counter = 0; counter < input.length(); counter++)
		{

			if (classifier.isLeftJoinableDigit(input, counter) == true)
			{
				//Currently reading a left right triple joinable
				faceval.push(new Character(input.charAt(counter)));

			} // end if
			else if (faceval.size() != 0)
			{
				//We have a currently open run of right triple Joinable arrays so
				// now i finish the run
				//and write out the encapsulated String or Sub-String onto the
				// char array.
				faceval = reverseStack(faceval);
				int faceinnerloop = faceval.size();
				for (int ccounter = 0; ccounter < faceinnerloop; ccounter++)
				{
					temp[(counter - faceinnerloop) + ccounter] = ((Character) faceval
							.pop()).charValue();
				} // end inner for loop

				//Now write out the run stopper.
				temp[counter] = (char) input.charAt(counter);

			} // end else if
			else
			{
				//currently not reading a right triple joinable array so
				//i just copy the info across temp.
				temp[counter] = (char) input.charAt(counter);

			} // end else
		}

		//Need to now catch the sub-string at the end of the word
		if (faceval.size() != 0)
		{

			//We have a currently open run of right triple Joinable arrays so
			//now i finish the run and write out the encapsulated String or
			//Sub-String onto the char array.
			faceval = reverseStack(faceval);
			int faceinnerloop = faceval.size();
			for (int ccounter = 0; ccounter < faceinnerloop; ccounter++)
			{
				temp[(counter - faceinnerloop) + ccounter] = ((Character) faceval
						.pop()).charValue();
			} // end inner for loop

		} // end if

		return new String(temp);

	}

	/**
	 * Reverses each run of digits, leaving all other characters in place.
	 */
	public String reverseDigitRuns(String input)
	{
		int counter;

		Stack faceval;
		faceval = new Stack();
		char temp[] = new char[input.length()];

		for (counter = 0; counter < input.length(); counter++)
		{

			if (Character.isDigit(input.charAt(counter)) == true)
			{
				//Currently reading a digit
				faceval.push(new Character(input.charAt(counter)));
			} // end if
			else if (faceval.size() != 0)
			{

				//We have a currently open run digits so now i finish the run and
				//write out the encapsulated String or Sub-String onto the char
				//array.

				int faceinnerloop = faceval.size();
				for (int ccounter = 0; ccounter < faceinnerloop; ccounter++)
				{
					temp[(counter - faceinnerloop) + ccounter] = ((Character) faceval
							.pop()).charValue();
				} // end inner for loop

				//Now write out the run stopper.
				temp[counter] = (char) input.charAt(counter);
			} // end else if
			else
			{
				//currently not reading a digit array so i just copy the info
				//across temp.
				temp[counter] = (char) input.charAt(counter);
			} // end else

		}

		//Need to now catch the sub-string at the end of the word
		if (faceval.size() != 0)
		{

			//We have a currently open run of digits so now i finish the run and
			//write out the encapsulated String or Sub-String onto the char
			//array.

			int faceinnerloop = faceval.size();
			for (int ccounter = 0; ccounter < faceinnerloop; ccounter++)
			{
				temp[(counter - faceinnerloop) + ccounter] = ((Character) faceval
						.pop()).charValue();
			} // end inner for loop

		} // end if

		return new String(temp);
	}

	// Reverses each run of digits inside the stack in place and returns the same stack
	public Stack reverseStack(Stack input)
	{

		int counter;

		Stack faceval2;
		faceval2 = new Stack();
		char[] temp = new char[input.size()];
		for (counter = 0; counter < input.size(); counter++)
		{

			if (Character.isDigit(((Character) input.elementAt(counter))
					.charValue()) == true)
			{
				//Currently reading a digit
				faceval2.push(input.elementAt(counter));
			} // end if
			else if (faceval2.size() != 0)
			{
				//We have a currently open run digits so now i finish the run and
				//write it back into the stack.

				int faceinnerloop = faceval2.size();
				for (int ccounter = 0; ccounter < faceinnerloop; ccounter++)
				{
					input.setElementAt((Character) faceval2.pop(), (counter - faceinnerloop)
							+
							ccounter);
				} // end inner for loop

			} // end else if

		}

		//Need to now catch the sub-string at the end of the word
		if (faceval2.size() != 0)
		{

			//We have a currently open run of digits so now i finish the run and
			//write it back into the stack.

			int faceinnerloop = faceval2.size();
			for (int ccounter = 0; ccounter < faceinnerloop; ccounter++)
			{
				input.setElementAt((Character) faceval2.pop(), (counter - faceinnerloop) +
						ccounter);
			} // end inner for loop

		} // end if

		return input;
	}

	public String reverseMarkRuns(String input)
	{
		int counter;

		Stack faceval;
		faceval = new Stack();
		char temp[] = new char[input.length()];

		for (counter = 0; counter < input.length(); counter++)
		{

			if (classifier.matchesForm(input.charAt(counter), 'T'))
			{
				//Currently reading a mark
				faceval.push(new Character(input.charAt(counter)));

			} // end if
			else if (faceval.size() != 0)
			{
				//We have a currently open run of marks so now i finish the run and
				// write out
				//the encapsulated String or Sub-String onto the char array.

				int faceinnerloop = faceval.size();
				for (int ccounter = 0; ccounter < faceinnerloop; ccounter++)
				{
					temp[(counter - faceinnerloop) + ccounter] = ((Character) faceval
							.pop()).charValue();
				} // end inner for loop

				//Now write out the run stopper.
				temp[counter] = (char) input.charAt(counter);

			} // end else if
			else
			{
				//currently not reading a mark array so
				//i just copy the info across temp.
				temp[counter] = (char) input.charAt(counter);

			} // end else

		}

		//Need to now catch the sub-string at the end of the word
		if (faceval.size() != 0)
		{

			//We have a currently open run of marks so now i
			//finish the run and
			//write out the encapsulated String or Sub-String onto the char
			// array.

			int faceinnerloop = faceval.size();
			for (int ccounter = 0; ccounter < faceinnerloop; ccounter++)
			{
				temp[(counter - faceinnerloop) + ccounter] = ((Character) faceval
						.pop()).charValue();
			} // end inner for loop

		} // end if

		return new String(temp);
	}

	public String reverseOtherRuns(String input)
	{
		int counter;

		Stack faceval;
		faceval = new Stack();
		char temp[] = new char[input.length()];

		for (counter = 0; counter < input.length(); counter++)
		{

			if (classifier.isRightJoinable(input, counter) == true)
			{
				//Currently reading a right joinables
				faceval.push(new Character(input.charAt(counter)));
			} // end if

			else if (faceval.size() != 0)
			{

				//We have a currently open run of right Joinable arrays so now i
				// finish the run
				//and write out the encapsulated String or Sub-String onto the char
				// array.

				int faceinnerloop = faceval.size();
				faceval = reverseStack(faceval);
				for (int ccounter = 0; ccounter < faceinnerloop; ccounter++)
				{
					temp[(counter - faceinnerloop) + ccounter] = ((Character) faceval
							.pop()).charValue();
				} // end inner for loop

				//Now write out the run stopper.
				temp[counter] = (char) input.charAt(counter);

			} // end else if
			else
			{
				//currently not reading a right joinable array so
				//i just copy the info across temp.
				temp[counter] = (char) input.charAt(counter);

			} // end else

		}

		//Need to now catch the sub-string at the end of the word
		if (faceval.size() != 0)
		{

			//We have a currently open run of right Joinable arrays so now i
			//finish the run
			//and write out the encapsulated String or Sub-String onto the char
			// array.

			int faceinnerloop = faceval.size();
			faceval = reverseStack(faceval);
			for (int ccounter = 0; ccounter < faceinnerloop; ccounter++)
			{
				temp[(counter - faceinnerloop) + ccounter] = ((Character) faceval
						.pop()).charValue();
			} // end inner for loop

		} // end if

		return new String(temp);
	}

}

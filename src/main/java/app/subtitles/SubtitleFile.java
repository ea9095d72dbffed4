package app.subtitles;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.logging.Logger;

/**
 * Holds the cues of one SRT-style file and tracks which cue matches a playback position. Edits are
 * written back in the same encoding.
 */
public class SubtitleFile
{
    private final static String DefaultFileName = "";
	
	/**
	 * A cue with startTime and endTime both 0 is untimed. save writes it without a number or time
	 * line, and locateCue skips it when recording the previous cue.
	 */
	public class Cue
	{
		public List<String> lines;
        long startTime, endTime;

        Cue() {
			lines = new ArrayList<>();
		}
		/**
		 * Copies the line list so the stored cue survives clearing the reusable workCue.
		 */
		Cue(Cue src)
		{
			lines = new ArrayList<>(src.lines);
			startTime = src.startTime;
			endTime = src.endTime;
		}
	}
 
	private List<Cue> cues = null;

    private String fileName = SubtitleFile.DefaultFileName;
    private int encoding;
    /// line index, which displaying on time
    private int activeIndex;
    /// back line index, which displaying on time
    private int previousIndex;
    /// time range of the cue at the active index
    private long currentStart, currentEnd;
    /// end time of the cue at the back line index
    private long previousEnd;
    /// last requested time position in ms
    private int timePosition;
    private boolean modified = false;
    private boolean locked = false;
    private boolean loadAborted = false;
    
	
	/**
	 * A reusable buffer for the block being parsed; it is copied into cues and cleared after each
	 * block.
	 */
	private Cue workCue;
    private SimpleDateFormat timeFormat;


    /**
     * Reads blocks separated by blank lines. Returns false only on an I/O error; an abort still
     * returns true with the cues read so far.
     */
    private boolean loadStream(InputStream inStream)
    {
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, this.getCharsetName()));
            /// numeric index of cue
            int index = 1;

            // parse cues
            while (reader.ready() && (!loadAborted))
            {
                String line = reader.readLine();
                if (line == null)
                {
                    Logger.getInstance().logWarning("End of file has not been reached.");
                    break;
                }
                // A blank line ends a block. Code 0 keeps the block as an untimed cue and 1 means
                // it was stored as a timed cue. Code 2 means nothing was buffered, so repeated
                // blank lines don't advance the index.
                if (line.length() == 0)
                {
                    switch (parseBlock(index))
                    {
                        case 0:
                            ++index;
                            commitCue(workCue);
                            break;
                        case 1:
                            ++index;
                            break;
                        default:
                            // keep searching the same index
                    }
                }
                else
                {

                    workCue.lines.add(line);
                }
            }

            // end
            switch (parseBlock(index))
            {
                // This handles a final block that is not followed by a blank line.
                case 0:
                    ++index;
                    commitCue(this.workCue);
                    break;
                case 1:
                    ++index;
                    break;
            }

            // end
            selectCurrentCue();

            if (loadAborted)
            {
                // An aborted load doesn't count as loaded, so the next request for this file reads it.
                fileName = SubtitleFile.DefaultFileName;
                Logger.getInstance().logInfo("Break load sub");
            }
         
            // index is one past the number of blocks kept; for example, three blocks log 4.
            Logger.getInstance().logInfo("Load " + index + " subs");
            return true;
		}
		catch (IOException e)
		{
            Logger.getInstance().logWarning(e.getMessage());
			return false;
		}
		finally
		{
			// Closing the file stream releases the file after a load, whether it ended or failed.
			try
			{
				inStream.close();
			}
			catch (IOException e)
			{
				Logger.getInstance().logWarning(e.getMessage());
			}
		}
    }
 
	/**
	 * Tries to read workCue as block number idx: a line equal to idx, a 29-character time line,
	 * then text. Returns 1 after storing a timed cue and 2 when the buffer is empty. Returns 0
	 * when the buffer holds something else, leaving the buffer for the caller.
	 */
	private int parseBlock(int idx)
	{
        int returnCode = 2;
        int nLines =  workCue.lines.size();
		if (nLines >= 3)
		{
            if (Integer.toString(idx).equals(workCue.lines.get(0)))
			{
                boolean assigned = false;
                String timeLine = workCue.lines.get(1);
				// Expects "00:01:02,345 --> 00:01:04,000": two 12-character times around " --> "
				// at positions 12 to 16.
				if (timeLine.length() == 29)
				{
                    assigned = " --> ".equals(timeLine.substring(12, 17));
					if (assigned)
					{
						try
						{
                            // Parsed in UTC, so the result is milliseconds from zero; for example,
                            // 00:01:02,345 gives 62345.
                            workCue.startTime = timeFormat.parse(timeLine.substring(0, 12)).getTime();
                            workCue.endTime = timeFormat.parse(timeLine.substring(17, 29)).getTime();
						}
						catch (ParseException e)
						{
                            Logger.getInstance().logWarning(SubtitleFile.class.getName(), "ParseException : " + e.getMessage());
                            assigned = false;
						}
					}
				}
                if (assigned)
				{
					// Drops the number and time lines so only the text is stored.
					workCue.lines.remove(0);
					workCue.lines.remove(0);

                    stripTags();

                    cues.add(new Cue(workCue));
                    workCue.lines.clear();
					returnCode = 1;
				}
                else
                {
                    returnCode = 0;
                }
            }
            else
            {
                returnCode = 0;
            }
		}
        else if (nLines > 0)
        {
            returnCode = 0;
        }
        return returnCode;
	}

	/**
	 * Strips markup from the lowest line whose last '<' comes before its last '>'. On a single
	 * line it keeps the text between the first '>' and the last '<', so "<i>Hello</i>" becomes
	 * "Hello". A lone tag like "<i>" is left as is. Across several lines it drops everything up to
	 * the first '>' in earlier tagged lines and cuts the lowest line at its last '<'.
	 */
	private void stripTags()
	{
		int tagBeginSearchPos, tagEndSearchPos, tagClosePos;
		for (int k, lineIndex = workCue.lines.size(); lineIndex >= 1; --lineIndex)
		{
			String lastLine = workCue.lines.get(lineIndex - 1);
			if ((tagBeginSearchPos = lastLine.lastIndexOf('<')) != -1)
			{
				if ((tagEndSearchPos = lastLine.lastIndexOf('>')) != -1)
				{
					if (tagBeginSearchPos < tagEndSearchPos)
					{
						for (int i = 0; i < lineIndex; ++i)
						{
							String lineProcess = workCue.lines.get(i);
							k = lineProcess.indexOf('<');
							if (k != -1)
							{
								if (lineIndex == 1)
								{
									if (tagBeginSearchPos <= k)
										return;
									if ((tagClosePos = lineProcess.indexOf('>')) != -1)
									{
										if (tagEndSearchPos > tagClosePos)
										{
											tagClosePos = tagClosePos + 1;
											if (tagBeginSearchPos - 1 >= tagClosePos)
											{
												lineProcess = lineProcess.substring(tagClosePos, tagBeginSearchPos);
                                                workCue.lines.set(i, lineProcess);
                                            }
										}
									}
								}
								else
								{
									if ((tagClosePos = lineProcess.indexOf('>')) != -1)
									{
										if ((tagEndSearchPos > tagBeginSearchPos) && (tagClosePos > k))
										{
                                            lineProcess = lineProcess.substring(tagClosePos + 1);
                                            workCue.lines.set(i, lineProcess);
                                            lastLine = lastLine.substring(0, tagBeginSearchPos);
                                            workCue.lines.set(lineIndex - 1, lastLine);
                                        }
									}
								}
							}
						}
						break;
					}
				}
			}
		}
	}

    /// Load the time range of the cue at the active index.
    /// Returns false if the active index is past the last cue.
    private boolean selectCurrentCue()
	{
        if (activeIndex < cues.size())
        {
            currentStart = cues.get(activeIndex).startTime;
            currentEnd = cues.get(activeIndex).endTime;
			return true;
        }
        else
        {
            // Past the last cue no position is after the start, so the last reached cue stays.
            currentStart = Long.MAX_VALUE;
            return false;
        }
	}

	private void notifyChanged()
	{
	}

	/**
	 * Stores an untimed copy of cue, with its times forced to 0, then empties cue for the next
	 * block. The argument is mutated.
	 */
	private void commitCue(Cue cue)
	{
		cue.startTime = 0;
		cue.endTime = 0;
        cues.add(new Cue(cue));
        cue.lines.clear();
    }

    /**
     * Adds line as one or more untimed cues. A line over 80 characters is split just after the
     * comma nearest the middle, searched left then right. For 100 characters the search checks
     * positions 50, 50, 49, 51, 48, 52 and so on. With no comma the line stays whole.
     * guessSeparator adds back the '.' that rebuildCues' split removed, and only the last piece
     * gets it.
     */
    private void addWrappedLine(String line, boolean guessSeparator)
    {
        if (line.length() > 80)
        {
            // slice line
            int lineSeparator = -1;
            int nSwayMax = line.length() / 2 - 1;
            for (int nSway = 0; nSway < nSwayMax; ++nSway)
            {
                if (line.charAt(line.length() / 2 - nSway) == ',')
                {
                    lineSeparator = line.length() / 2 - nSway;
                    break;
                }
                if (line.charAt(line.length() / 2 + nSway) == ',')
                {
                    lineSeparator = line.length() / 2 + nSway;
                    break;
                }
            }

            if (lineSeparator != -1)
            {
                // split by tested position
                String firstHalf = line.substring(0, lineSeparator + 1).trim();
                addWrappedLine(firstHalf, false);
                String secondHalf = line.substring(lineSeparator + 1).trim();
                addWrappedLine(secondHalf, guessSeparator);
            }
            else
            {
                workCue.lines.add(guessSeparator ? String.format("%s.", line) : line);
                commitCue(this.workCue);
            }
        }
        else
        {
            workCue.lines.add(guessSeparator ? String.format("%s.", line) : line);
            commitCue(this.workCue);
        }
    }

    /**
     * A sentence starting with a quote and a space gives that quote to the previous sentence. For
     * example, "He said" and "` Go" become "He said`" and "Go". lineIndex must be at least 1, and
     * substring(2) assumes a one-character quote.
     */
    private void fixQuotePrefix(String[] lines, int lineIndex, String quote)
    {
        if (lines[lineIndex].startsWith(String.format("%s ", quote)))
        {
            lines[lineIndex - 1] = String.format("%s%s", lines[lineIndex - 1], quote);
            lines[lineIndex] = lines[lineIndex].substring(2).trim();
        }
    }

    /**
     * A value of 1 selects UTF-8 and any other value selects windows-1251. The same charset is
     * used for loading and saving.
     */
    private String getCharsetName()
	{
        String encoding = "windows-1251";
        if (this.encoding == 1)
            encoding = "UTF-8";
        return encoding;
	}

	public SubtitleFile()
	{
		cues = new ArrayList<>();
		workCue = new Cue();

        // UTC keeps the local zone offset out of parsed and formatted times, so they stay plain
        // durations.
        timeFormat = new SimpleDateFormat("HH:mm:ss,SSS");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

    /**
     * Move the cue indexes forward to the given time position
     * @param timePosition time in ms
     * @return 0 if nothing changed, 1 if a cue was reached, 2 if past the last cue,
     * 3 if before the start of the next cue
     */
    public int locateCue(int timePosition)
    {
        // This only moves forward: a position at or before currentStart returns 0 with no change,
        // and reloading the same file rewinds. While locked, the position is not even recorded.
        if (locked)
            return 0;

        int maxIndex = cues.size();
        if (maxIndex == 0)
        {
            notifyChanged();
            return 0;
        }
        this.timePosition = timePosition;

        if (activeIndex == 0)
        {
            Logger.getInstance().logInfo(SubtitleFile.class.getName(), "First call GetCommentIndex");
        }
        long localPosition = timePosition;
        if (localPosition > currentStart)
        {
            // still inside the current cue
            if (localPosition < currentEnd)
            {
                // After a hit, previousIndex is the cue containing the position and activeIndex
                // already points to the next cue.
                previousEnd = currentEnd;
                previousIndex = activeIndex++;
                selectCurrentCue();

                notifyChanged();
                return 1;
            }

            // Move position forward
            if (activeIndex < maxIndex)
                activeIndex++;

            // Find time locus
            while (selectCurrentCue())
            {
                // The position falls in the gap before this cue.
                if (localPosition <= currentStart)
                {
                    notifyChanged();
                    return 3;
                }

                // The first timed cue passed becomes previous when no cue has been reached yet.
                if ((currentStart != 0) && (previousIndex == -1))
                {
                    previousEnd = currentEnd;
                    previousIndex = activeIndex;
                }
                if (localPosition < currentEnd)
                {
                    previousEnd = currentEnd;
                    previousIndex = activeIndex++;
                    selectCurrentCue();

                    notifyChanged();
                    return 1;
                }
                // Untimed cues (0, 0) are skipped without becoming previous.
                if ((currentStart != 0) || (currentEnd != 0))
                {
                    previousEnd = currentEnd;
                    previousIndex = activeIndex;
                }
                activeIndex++;
            }

            // subtitles gone
            notifyChanged();
            // activeIndex now equals cues.size().
            return 2;
        }
        notifyChanged();
        return 0;
    }
    
    /**
     * Get index of the last reached cue.
     * 
     * @param checkEnd if true, return -1 once the time position has passed the end of that cue.
     * @return caption index
     */
    public int getActiveIndex(boolean checkEnd)
    {
        // previousIndex is -1 until a cue is reached. With checkEnd, a previousEnd of 5000 and a
        // position of 5200 give -1.
        if (checkEnd)
        {
            if (timePosition < previousEnd)
                return previousIndex;
            return -1;
        }
        return previousIndex;
    }

    /**
     * Get list of captions
     * 
     * @return list of Cue
     */
	public List<Cue> getCues()
	{
		// Returns the live list, which loadFile and rebuildCues clear in place, so holders such as
		// the adapter see the changes.
		return cues;
	}
 
	/// is current same loaded
	public boolean isSameFile(String fileName,int encoding)
	{
        return this.fileName.equals(fileName) && (this.encoding == encoding);
	}
 
	/**
	 * Load subtitle caption file
	 *
	 * @param fileName full path of caption file
	 * @param encoding 1 for UTF-8, otherwise windows-1251
	 * @return true, if file are loaded without error. return false, if file caption already loaded or cannot be opened,
	 * or if the edits of the previous file could not be saved; they are then kept for the next save
	 */
    public boolean loadFile(String fileName,int encoding)
	{
		try
		{
            previousIndex = -1;
            activeIndex = 0;
            // Indexes are reset first, so asking for the file already loaded rewinds cue tracking
            // and returns false.
            if (this.isSameFile(fileName,encoding))
			{
                selectCurrentCue();
				return false;
			}
			else
			{
				// This must run before fileName and encoding change, because save writes the
				// previous file under its own name and charset.
				save();
				if (modified)
					return false;

                modified = false;              
                this.fileName = fileName;
				cues.clear();
				
                Logger.getInstance().logInfo("Load str file : " + fileName);
                
                this.encoding = encoding;
                return this.loadStream(new FileInputStream(fileName));
			}
		}
		catch (FileNotFoundException e)
		{
            Logger.getInstance().logException(e);
            return false;
		}
    }

	public void setLocked(boolean locked)
	{
        this.locked = locked;
	}

	public void setLoadAborted(boolean loadAborted)
	{
        // Checked before each line is read. It stays set until cleared, so later loads also stop
        // at once.
        this.loadAborted = loadAborted;
	}

	/**
	 * Set begin time of subtitle index
	 * @param startPos begin time in ms
	 * @param commentIndex caption index
	 * @return true, if index exists
	 */
    public boolean setCueStartTime(int startPos, int commentIndex)
	{
		if (commentIndex < cues.size())
		{
			Cue toModify = cues.get(commentIndex);
			if (startPos == -1)
				toModify.startTime = startPos;
			toModify.startTime = startPos;
			// A retimed cue lasts 5 seconds: a start of 12000 ends at 17000. Marking the file
			// modified makes the next save write it.
			toModify.endTime = startPos + 5000;

            modified = true;
			return true;
		}
		else
			return false;
	}
	
	/**
	 *  Rebuild cues. Merge all captions into one text and split it into sentences,
	 *  one untimed cue per sentence
	 */
	public void rebuildCues()
	{
		// gather all subs		
		StringBuilder buff = new StringBuilder();
		for (Cue cue : cues)
		{
			for (String lineString : cue.lines)
			{
                buff.append(String.format("%s ", lineString));
			}
		}
		// The split drops the terminators . ! ? ; so "Really?" comes back as "Really.". "Wait...
		// Go" gives "Wait", "", "", "Go"; the empty pieces become dots below and addWrappedLine
		// adds one more, restoring "Wait...". String.split drops trailing empty pieces, so
		// terminators at the very end add no dots.
		String fullText = buff.toString().trim();
		
		// parse subs
		String[] lines = fullText.split("[\\.\\!\\?\\;]");
		
		/// process entered quotes
		for (int index = 0; index < lines.length; ++index)
		{
			lines[index] = lines[index].trim();
		}
		for (int index = 0; index < lines.length; ++index)
		{
			if (index > 0) 
			{
                fixQuotePrefix(lines, index, "\'");
				fixQuotePrefix(lines, index, "`");
				fixQuotePrefix(lines, index, "\"");
			}
		}
		/// reassign empty lines to previous 
		int emptyCount = 0;		
		// Walks backwards and appends one dot per run of empty pieces to the nonempty piece before
		// them.
		for (int index = lines.length - 1; index >= 0; --index)
		{
            if (lines[index].length() == 0)
			{
                emptyCount++;
            }
			else if (emptyCount > 0)
			{
				// Builds emptyCount dots; for example, 2 gives "..".
				lines[index] = String.format("%s%s", lines[index] , new String(new char[emptyCount]).replace("\0", "."));
				emptyCount = 0;
			}
		}
		// fill
        cues.clear();
		// Every rebuilt cue is untimed.
		for (String lineString : lines)
		{
			if (lineString.length() > 0)
				this.addWrappedLine(lineString, true);
		}
	}
	
	/**
	 * Save subtitle to hard drive
	 */
	public void save()
	{
        Logger.getInstance().logInfo(this.modified ? "subtitiles has been saved" : "subtitles has not been changed");
		// Writes only when something changed and a file name is set. Cues are renumbered by list
		// position. A number and time line are written only when endTime is positive and after
		// startTime; other cues become bare text. Lines end in CRLF.
		if (this.modified && (this.fileName.length() > 0))
		{
        	// Write new file
    		try
    		{
    		  	File f = new File(this.fileName);
    		  	f.createNewFile();
    		  	
    		    BufferedWriter fileWriter = new BufferedWriter(
    		    		new OutputStreamWriter(new FileOutputStream(this.fileName), this.getCharsetName()));

                try
                {
                    for (int i = 0; i < cues.size(); i++)
                    {
                        Cue timedText = cues.get(i);
                        fileWriter.write("\r\n");
                        if (timedText.endTime > 0)
                        {
                            if (timedText.endTime > timedText.startTime)
                            {
                                fileWriter.write(Integer.toString(i + 1) + "\r\n");
                                fileWriter.write(this.timeFormat.format(timedText.startTime) + " --> " + this.timeFormat.format(timedText.endTime) + "\r\n");
                            }
                            else
                            {
                                Logger.getInstance().logWarning("EndTime<BegTime : " + timedText.endTime + "<" + timedText.startTime);
                            }
                        }
                    
        				for (String lineString : timedText.lines)
        				{
        					fileWriter.write(lineString + "\r\n");
        				}
                    }
                    fileWriter.flush();
                }
                finally
                {
                    // Closed also when a write throws, so the file is not left open.
                    fileWriter.close();
                }
    	        // Cleared only after a full write, so modified stays true if an exception is
    	        // thrown.
    	        this.modified = false;
    		}
    		catch (UnsupportedEncodingException e)
    		{
                Logger.getInstance().logException(e);
            }
			catch (FileNotFoundException e1) 
			{
                Logger.getInstance().logException(e1);
            }
    		catch (IOException e1)
    		{
                Logger.getInstance().logException(e1);
            }
		}
	}
}

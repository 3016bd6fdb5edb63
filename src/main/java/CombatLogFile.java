/*
 * Lets the user pick a combat log through a Swing file dialog, remembering the last directory in a
 * one-line config file, then reads that log as it grows, one whole line at a time.
 * getCombatLogFile builds the instance, and readWholeLine blocks, polling every 50 ms, until a
 * newline-terminated line exists. Bytes already read but not yet returned sit in inputBuffer and
 * storedStrings, so all reads must go through readWholeLine.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Scanner;

import javax.swing.JFileChooser;

public class CombatLogFile
{
   
   /**
    * Seeks to the current end, then blocks until one more line ends and discards it, so a line
    * half-written at seek time is not returned later. A failed seek closes the file and is
    * rethrown as an unchecked exception.
    */
   public void advanceToFront()
   {
      try
      {
         file.seek(file.length());
      }
      catch (IOException e)
      {
         try
         {
            file.close();
         }
         catch (IOException e1)
         {
            // ignore
         }
         throw new IllegalStateException(e);
      }
      readWholeLine();
   }
   
   public final static String
      CONFIG_FILE_LOCATION = "sto_resistance_viewer.config";
   
   public static CombatLogFile getCombatLogFile()
   {
      File configFile = new File (CONFIG_FILE_LOCATION);
      String startDir = null;
      JFileChooser fc = new JFileChooser();
      
      if (configFile.exists() && configFile.canRead())
      {
         try
         {
            startDir = new Scanner(configFile).nextLine();
         }
         catch (FileNotFoundException e)
         {
            // if this fails, we don't care about the
            // config file
         }
      }
      
      if (startDir != null)
      {
         fc.setCurrentDirectory(new File(startDir));
      }
      else
      {
         fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
      }
      
      fc.setDialogTitle("Open active STO combat log...");
      
      File selectedFile;
      int returnStatus = fc.showOpenDialog(null);
      if (returnStatus == JFileChooser.APPROVE_OPTION)
      {
         selectedFile = fc.getSelectedFile();
         
         // write config file
         String currDir = fc.getCurrentDirectory().getAbsolutePath();
      
         PrintStream os;
         try
         {
            // Overwrites the config file with the directory the dialog ended in; a failed write is
            // ignored and the log still opens.
            os = new PrintStream(configFile);
            os.println(currDir);
            os.close();
         }
         catch (FileNotFoundException e)
         {
            // ignore - doesn't matter that much
         }
      }
      else
      {
         selectedFile = null;
      }
      
      if (selectedFile == null)
         return null;
      
      RandomAccessFile inputLog;
      try
      {
         inputLog  = new RandomAccessFile(selectedFile, "r");
      }
      catch (FileNotFoundException e)
      {
         // A file that cannot be opened gives null, the same result as a cancelled dialog.
         return null;
      }
      
      return new CombatLogFile(inputLog);
   }
   
   private final RandomAccessFile file;
   
   private CombatLogFile(RandomAccessFile f)
   {
      file = f;
   }
   
   public final static int CHARS_TO_READ_AT_ONCE = 500;
   
   private String inputBuffer = "";
   /**
    * Complete lines already split off but not yet returned; they are served in order before any
    * new bytes are read.
    */
   private final Queue<String> storedStrings = new LinkedList<String>();
   private final byte[] byteBuffer = new byte[CHARS_TO_READ_AT_ONCE];
   
   /**
    * Interacts with the log file. Returns the next line,
    * beginning your seek at the current position of the
    * file. If no line is immediately available, will sleep
    * repeatedly until it becomes available.
    * @return the next complete line in the file
    */
   public String readWholeLine()
   {
      int bytesRead;
   
      try
      {
         if (!storedStrings.isEmpty())
         {
            return storedStrings.poll();
         }
         
         // At end of file read returns -1, so this loop sleeps and retries until enough bytes
         // arrive to contain a newline.
         while (!inputBuffer.contains("\n"))
         {
            bytesRead = file.read(byteBuffer);
            while (bytesRead == -1)
            {
               // If nothing to read, sleep for a
               // bit and then try again.
               try
               {
                  Thread.sleep(50);
               }
               catch (InterruptedException e)
               {
                  //ignore
               }
               bytesRead = file.read(byteBuffer);
            }
            
            inputBuffer += new String(byteBuffer, 0, bytesRead);
         }
         
         // The -1 limit keeps a trailing empty piece: for "a\nb\nc", a is returned, b is queued
         // and c stays buffered as the unfinished line; for "a\n" the buffer becomes empty.
         String[] strings = inputBuffer.split("\n", -1);
         for (int i = 1; i < strings.length - 1; i++)
         {
            storedStrings.add(strings[i]);
         }
         inputBuffer = strings[strings.length - 1];
         
         return strings[0];
      }
      catch (IOException e)
      {
         throw new IllegalStateException(e);
      }
   }
}

/*
 * Expands one location string into file paths, computed entirely in the constructor and then
 * handed out as an Iterator of strings. For wildcard paths, matching runs breadth-first, one path
 * segment at a time. A queue holds the folders to try for the current segment, and folders matched
 * now are queued for the next segment. Only the last segment adds files to the result. Matched
 * directories at that level add the files directly inside them.
 */
package com.a9.cloudsearch.fs;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.WildcardFileFilter;

public class FSListFiles implements Iterator<String> {
   /**
    * Snapshot of the matching files taken at construction; later changes on disk are not seen.
    */
   private Iterator<File> iter;

   // A directory yields the files directly inside it, a file yields itself,
   // and any other location is resolved as a wildcard path ("*", "**" or a file pattern per segment).
   public FSListFiles(String location) {
      File path = new File(location);
      List<File> locations = new ArrayList<File>();
      if (path.isDirectory()) {
         // The filter admits only regular files, so subdirectories are neither returned nor
         // descended into.
         locations = Arrays.asList(path.listFiles(new FileFilter() {
            public boolean accept(File file) {
               return file.isFile();
            }
         }));
      } else if (path.isFile()) {
         locations.add(path);
      } else {
         File parent = path.getParentFile();
         // Walk up to the nearest existing ancestor folder
         while (parent != null && !parent.exists()) {
            parent = parent.getParentFile();
         }
         if (parent != null) {
            String wildCard = path.getAbsolutePath().substring(
                  parent.getAbsolutePath().length() + 1);
            // LITERAL is needed because on Windows the separator is a backslash, which would
            // otherwise be read as a regex escape.
            Pattern seperatorPattern = Pattern.compile(File.separator,
                  Pattern.LITERAL);
            List<String> subWildCards = Arrays.asList(seperatorPattern
                  .split(wildCard));
            getLocationsFromWildCard(locations, parent, subWildCards);
         }
      }
      iter = locations.iterator();
   }

   /**
    * Each outer pass consumes one segment and drains every folder queued for it. Matches from
    * earlier segments are kept only if they are directories; files matched before the last segment
    * are dropped.
    */
   private void getLocationsFromWildCard(List<File> locations, File parent,
         List<String> subWildCards) {
      Iterator<String> iter = subWildCards.iterator();
      Queue<File> folders = new LinkedBlockingQueue<File>();
      folders.add(parent);
      // An empty-named entry marks the end of the folders for the current segment
      folders.add(new File(""));
      while (iter.hasNext()) {
         String next = iter.next();
         File folder = folders.remove();
         // The marker first means the previous segment matched no folder, so nothing matches
         if (folder.getName().equals("")) {
            return;
         }
         // Handles one folder per iteration until the end marker for this segment comes up.
         while (true) {
            List<File> children = getFileFromWildCard(
                  folder,
                  next,
                  // for "**" the last segment collects files, earlier segments collect directories
                  !iter.hasNext());

            for (File file : children) {
               if (iter.hasNext() && file.isDirectory()) {
                  folders.add(file);
               } else if (!iter.hasNext()) {
                  if (file.isDirectory()) {
                     locations.addAll(getFiles(file, true, false));
                     // For directories we add all files
                  } else {
                     locations.add(file);
                  }
               }
            }
            folder = folders.remove();
            if (folder.getName().equals("")) {
               // The marker is queued again behind the folders found in this pass, so it closes
               // the group for the next segment.
               folders.add(new File(""));
               break;
            }
         }
      }
   }

   /**
    * With isFile true this returns regular files, and directories are walked but never returned.
    * With isFile false it returns directories only. Recursion into subdirectories happens only
    * when recursive is set.
    */
   private List<File> getFiles(File file, boolean isFile, boolean recursive) {
      List<File> locations = new ArrayList<File>();
      for (File f : file.listFiles()) {
         if (isFile && f.isFile()) {
            locations.add(f);
         } else if (f.isDirectory()) {
            if (recursive) {
               locations.addAll(getFiles(f, isFile, recursive));
            }
            if (!isFile) {
               locations.add(f);
            }
         }
      }
      return locations;
   }

   private List<File> getFileFromWildCard(File parent, String wildCard,
         boolean isLastSubWildCard) {
      if (wildCard.equals("**")) {
         return getFiles(parent, isLastSubWildCard, true);
      }
      if (wildCard.equals("*")) {
         return Arrays.asList(parent.listFiles());
      }
      FileFilter fileFilter = new WildcardFileFilter(wildCard);
      return Arrays.asList(parent.listFiles(fileFilter));
   }

   public boolean hasNext() {
      return iter.hasNext();
   }

   /**
    * Paths come from File.getPath, so they stay relative or absolute, in the same form as the
    * location given.
    */
   public String next() {
      return iter.next().getPath();
   }

   public void remove() {

   }
}

package com.a9.cloudsearch.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.tika.detect.CompositeDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.detect.TextDetector;
import org.apache.tika.detect.TypeDetector;
import org.apache.tika.mime.MimeTypes;

/**
 * Utility class to detect the type of a given document. 
 */
@Deprecated
public class ContentTypeDetector {

	/**
	 * Prevent instantiation of this class since it contains only static methods
	 */
	private ContentTypeDetector() {
		
	}
	
	/**
	 * Returns a detector to detect content type.
	 * 
	 * @return - CompositeDetector combining the individual detectors
	 */
	public static Detector getDetector() {

		// CompositeDetector consults these in list order, so reordering the adds can change which
		// type is reported.
		List<Detector> all = new ArrayList<Detector>();

		/*
		 * Mime Type detecting handles content detection (Magic Number detection)
		 */
		MimeTypes mimeTypes = new MimeTypes();
		all.add(mimeTypes);

		/*
		 * Text detecting handles plain text content detection
		 */
		all.add(new TextDetector());

		/*
		 * Type detecting uses the content type given in the metadata
		 */
		all.add(new TypeDetector());

		// create detector
		CompositeDetector detector = new CompositeDetector(all);

		// Every call builds new detector instances, so callers that detect often can keep the
		// returned one.
		return detector;

	}
}

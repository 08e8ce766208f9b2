/*
 * Wraps another AmazonS3 so that list, metadata, get and put calls are retried with growing sleeps
 * when the SDK throws a client or service exception. Each overridden method hands its request to
 * retry(), which finds the same-named public method on the wrapped client by reflection and
 * invokes it. Between at most four attempts it sleeps 10, 100 and then 1000 ms. Methods not
 * overridden here run on the default AmazonS3Client built by super(), not on the wrapped client.
 */
package com.a9.cloudsearch.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class RetryingS3Client extends AmazonS3Client {
    /**
     * Base of the exponential back-off: after attempt n the call sleeps baseSleepTime^n
     * milliseconds.
     */
    private final static int baseSleepTime = 10;
    /**
     * Counts total attempts, not extra retries, so with 4 a call is tried at most four times.
     */
    private final static int RETRY_MAX_COUNT = 4;
    private AmazonS3 s3Client;

    private static Logger log = Logger.getLogger(RetryingS3Client.class);

    public RetryingS3Client(AmazonS3 s3Client) {
        super();
        this.s3Client = s3Client;
    }

    public Object retry(Object objectWithTheMethod, String methodName, Object param) {
        int retryCount = 0;
        try {
            while (retryCount++ < RETRY_MAX_COUNT) {
                try {
                    // Looks the method up by the exact runtime class of param, so the wrapped
                    // client must declare a public method taking exactly that type. A subclass of
                    // the request type gives NoSuchMethodException, which is not retried.
                    Method method = objectWithTheMethod.getClass().getMethod(methodName,
                        param.getClass());
                    try {
                        return method.invoke(objectWithTheMethod, param);

                    } catch (InvocationTargetException e) {
                        // Unwraps the reflective wrapper so the real SDK exception reaches the
                        // catch clauses below and is retried. Any other cause is wrapped as
                        // AmazonClientException and retried the same way.
                        Throwable t = e.getCause();
                        if (t != null && (t instanceof AmazonServiceException)) {
                            throw (AmazonServiceException) t;
                        }
                        if (t != null && t instanceof AmazonClientException) {
                            throw (AmazonClientException) t;
                        }

                        throw new AmazonClientException(e.getMessage(), e);
                    }
                } catch (AmazonServiceException e) {
                    retryIfNeeded(methodName, retryCount, e);
                } catch (AmazonClientException e) {
                    retryIfNeeded(methodName, retryCount, e);
                }
            }
        } catch (IllegalArgumentException e) {
            // Reflection failures leave the loop at once without retrying and are rethrown as
            // AmazonClientException.
            log.error(e.getMessage(), e);
            throw new AmazonClientException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            log.error(e.getMessage(), e);
            throw new AmazonClientException(e.getMessage(), e);
        } catch (SecurityException e) {
            log.error(e.getMessage(), e);
            throw new AmazonClientException(e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            log.error(e.getMessage(), e);
            throw new AmazonClientException(e.getMessage(), e);
        } catch (InterruptedException e) {
            throw new AmazonClientException("Interrupted while retrying", e);
        }
        // Not reached, because the fourth attempt either returns or throws, so the loop never ends
        // through its condition.
        return null;
    }

    private void retryIfNeeded(String methodName, int retryCount, AmazonClientException e)
        throws InterruptedException {
        // retryCount is the number of attempts made so far. After attempt 1 this sleeps 10 ms,
        // after attempt 2 it sleeps 100 ms, after attempt 3 it sleeps 1000 ms, and after attempt 4
        // it rethrows the last exception.
        if (retryCount < RETRY_MAX_COUNT) {
            log.info("Error calling:" + methodName + ", retrying " + (RETRY_MAX_COUNT - retryCount) + " times");
            Thread.sleep((long) Math.pow(baseSleepTime, retryCount));
        } else {
            log.error("Failed call:" + methodName + ", even after " + RETRY_MAX_COUNT + " tries");
            throw e;
        }
    }

    @Override
    public ObjectListing listObjects(ListObjectsRequest listObjectsRequest)
        throws AmazonClientException, AmazonServiceException {
        return (ObjectListing) retry(s3Client, "listObjects", listObjectsRequest);
    }

    @Override
    public ObjectMetadata getObjectMetadata(GetObjectMetadataRequest getObjectMetadataRequest)
        throws AmazonClientException, AmazonServiceException {
        return (ObjectMetadata) retry(s3Client, "getObjectMetadata", getObjectMetadataRequest);
    }

    @Override
    public S3Object getObject(GetObjectRequest getObjectRequest) throws AmazonClientException, AmazonServiceException {
        return (S3Object) retry(s3Client, "getObject", getObjectRequest);
    }

    @Override
    public PutObjectResult putObject(PutObjectRequest putObjectRequest)
        throws AmazonClientException, AmazonServiceException {
        return (PutObjectResult) retry(s3Client, "putObject", putObjectRequest);
    }

}

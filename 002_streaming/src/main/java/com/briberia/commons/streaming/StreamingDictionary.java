/*
 * Constants shared across streaming code: URI scheme prefixes, path segments that carry a stream
 * PID, index or subtitle page, and numeric limits for PIDs and program numbers.
 */
package com.briberia.commons.streaming;

public interface StreamingDictionary {

    String HTTP_SCHEME = "http://";
    String HTTPS_SCHEME = "https://";
    String RTSP_SCHEME = "rtsp://";
    String RTP_SCHEME = "rtp://";
    String UDP_SCHEME = "udp://";
    String RGB_SCHEME = "rgb://";
    String FILE_SCHEME = "file://";
    String VIDEO_SCHEME = "video://";
    String SMPTE_SCHEME = "smpte://";
    String RTMP_SCHEME = "rtmp://";
    String NMOS_SCHEME = "nmos://";


    String STREAMPID_SEGMENT = "/StreamPID=";
    String STREAMINDEX_SEGMENT = "/StreamINDEX=";

    String DVD_PAGEID_SEGMENT = "/dvbSubtitling;pageId=";
    String ANCILLARY_PAGEID_SEGEMENT = "&ancillaryPageId=";

    int MAX_PID_NUMBER = 8191;
    int MAX_PROGRAM_NUMBER = 0xFFFF;

    /**
     * One past MAX_PID_NUMBER, so it never collides with a real PID.
     */
    int INVALID_PID = 8192;
    int PSI_PID_BASE_FILTERING = 100000;
    /**
     * 100000 plus 0xFFFF gives 165535, so this range sits above any PID.
     */
    int PSI_PID_MAX_FILTERING = PSI_PID_BASE_FILTERING + MAX_PROGRAM_NUMBER;
}

// Stand-in for the host platform: FileServiceFactory, gives the file services (one in-memory attachment service).
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}

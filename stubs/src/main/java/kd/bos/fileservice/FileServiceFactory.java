// Stand-in for the host platform: FileServiceFactory (class).
package kd.bos.fileservice;

public class FileServiceFactory {
}

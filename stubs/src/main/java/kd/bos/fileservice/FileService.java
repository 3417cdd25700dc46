// Stand-in for the host platform: FileService (class).
package kd.bos.fileservice;

public class FileService {
}

// Stand-in for the host platform: IInteService, the internationalisation service: a user's formats.
package kd.bos.inte.api;

public interface IInteService {
    /** The user's date format pattern. */
    String getDateFormat(long userId);
}

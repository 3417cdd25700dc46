// Stand-in for the host platform: AppInfo, an application's id and number.
package kd.bos.entity;

public class AppInfo {
    private String id;
    private String number;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}

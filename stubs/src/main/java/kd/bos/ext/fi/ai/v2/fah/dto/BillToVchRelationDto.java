// Stand-in for the host platform: BillToVchRelationDto (class).
package kd.bos.ext.fi.ai.v2.fah.dto;

public class BillToVchRelationDto {
}

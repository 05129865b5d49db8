<?xml version="1.0" encoding="UTF-8"?>
<!-- The object's metadata attributes, in ISO-8859-1 as AdvImporter reads them. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="ISO-8859-1"/>

  <xsl:template match="/adv">
    <metadata>
      <adv>
        <id><xsl:value-of select="@id"/></id>
        <title><xsl:value-of select="title"/></title>
        <advertiser><xsl:value-of select="advertiser"/></advertiser>
      </adv>
    </metadata>
  </xsl:template>
</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<!-- The object's content: the ad's text and the stored picture's path (parameter thumb). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
  <xsl:param name="thumb"/>

  <xsl:template match="/adv">
    <doc>
      <headline><xsl:value-of select="title"/></headline>
      <text><xsl:value-of select="text"/></text>
      <picture src="{$thumb}"/>
    </doc>
  </xsl:template>
</xsl:stylesheet>

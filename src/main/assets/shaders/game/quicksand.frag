precision [PRE:FLOATP] float;
uniform [PRE:SAMPL] sampler2D u_texture;
uniform [PRE:COLOR] vec4 u_vColor;
varying [PRE:COORD] vec2 v_texCoord;
void main() {
	gl_FragColor = texture2D(u_texture, v_texCoord) * u_vColor * vec4(1.0, 0.9, 0.6, 1.0);
}
